/*
 * Response that adds a visitors list of Visitor entries to the common status fields.
 */
package com.autonavi.server.aos.responsor;

import com.autonavi.love.data.Visitor;

import java.util.ArrayList;

public class RecentlyVisitorsResponsor extends AosResponsor {
	public ArrayList<Visitor> visitors;
}
