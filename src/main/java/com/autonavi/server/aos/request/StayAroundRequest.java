/*
 * Asks for stays around a location; location stays null until setLocation runs, which must happen
 * before buildUrl signs it.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "/stay/around?")
public class StayAroundRequest extends ApiRequest {
	
	@Param(value = "location")
	public String location;


	public void setLocation(String location) {
		this.location = location;
	}

	public StayAroundRequest(Context context) {
		super(context);
	}

	@Override
	public String buildUrl() {
		signature = SignUtil.md5Sign(location);
		return buildQuery(this);
	}
	

}
