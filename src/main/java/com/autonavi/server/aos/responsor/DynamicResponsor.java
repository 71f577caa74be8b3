/*
 * Response that adds the feed_list of Dynamic entries to the common status fields.
 */
package com.autonavi.server.aos.responsor;

import com.autonavi.love.data.Dynamic;

import java.util.ArrayList;

public class DynamicResponsor extends AosResponsor {
	public ArrayList<Dynamic> feed_list;
}
