/*
 * Response that adds two lists to the common fields: stays, holding Feed entries, and visits,
 * holding Visitor entries.
 */
package com.autonavi.server.aos.responsor;

import com.autonavi.love.data.Feed;
import com.autonavi.love.data.Visitor;

import java.util.ArrayList;

public class StayListResponsor extends AosResponsor {
	public ArrayList<Feed> stays;
	public ArrayList<Visitor> visits;
}
