/*
 * Asks for the users at a place and is set up only through setters; placeId stays null and
 * direction "0" until they are set.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "/stay/poi_users/?")
public class StayPoiUsersRequest extends ApiRequest {

	@Param(value = "place_id")
	public String placeId;
	
	@Param(value = "last_startTime")
	public long lastStartTime;
	@Param(value = "direction")
	public String direction  = "0";

	public void setPlaceId(String placeId) {
		this.placeId = placeId;
	}
	

	public void setLastStartTime(long lastStartTime) {
		this.lastStartTime = lastStartTime;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public StayPoiUsersRequest(Context context) {
		super(context);
	}

	@Override
	public String buildUrl() {
		// Signs placeId, lastStartTime and direction joined, so "p", 0 and "0" give "p00"; an
		// unset placeId appears as "null".
		signature = SignUtil.md5Sign(placeId+lastStartTime+direction);
		return buildQuery(this);
	}
	

}
