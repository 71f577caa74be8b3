/*
 * Asks for visitors; visitTime stays "" since only the public field can change it, and direction
 * comes from the constructor.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "stay/visitors/?")
public class StayVisitorsRequest extends ApiRequest {

	@Param(value = "visit_time")
	public String visitTime = "";

	@Param(value = "direction")
	public String direction = "0";

	
	public StayVisitorsRequest(Context context, String direction) {
		super(context);
		this.direction = direction;
	}

	@Override
	public String buildUrl() {
		// Signs deviceInfo, visitTime and direction, so with the default visitTime the part after
		// deviceInfo is just the direction.
		signature = SignUtil.md5Sign(deviceInfo+visitTime+direction);
		return buildQuery(this);
	}
}
