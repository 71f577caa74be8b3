/*
 * Asks for visits; the signature input is exactly the time string given to the constructor.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "stay/visits/?")
public class StayVisitsRequest extends ApiRequest {

	@Param(value = "time")
	public String time;
	
	public StayVisitsRequest(Context context, String time) {
		super(context);
		this.time = time;
	}

	@Override
	public String buildUrl() {
		signature = SignUtil.md5Sign(time);
		return buildQuery(this);
	}
	
}
