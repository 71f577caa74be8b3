/*
 * Response that adds feedback_id to the common fields; the id defaults to -1.
 */
package com.autonavi.server.aos.responsor;

public class FeedbackResponsor extends AosResponsor {

	public int feedback_id = -1;

}
