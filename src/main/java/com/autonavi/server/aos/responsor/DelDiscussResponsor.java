/*
 * Adds no fields; the inherited code, result and message make up the whole response.
 */
package com.autonavi.server.aos.responsor;

public class DelDiscussResponsor extends AosResponsor {

}
