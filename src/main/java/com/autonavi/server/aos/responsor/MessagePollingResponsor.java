/*
 * Response that adds a single push_words string to the common status fields.
 */
package com.autonavi.server.aos.responsor;

public class MessagePollingResponsor extends AosResponsor {

	public String push_words;

}
