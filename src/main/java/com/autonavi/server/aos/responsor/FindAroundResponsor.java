/*
 * Response that adds the pois list of AroundPoi entries to the common status fields.
 */
package com.autonavi.server.aos.responsor;

import com.autonavi.love.data.AroundPoi;

import java.util.ArrayList;

public class FindAroundResponsor extends AosResponsor {
	public ArrayList<AroundPoi> pois;
}
