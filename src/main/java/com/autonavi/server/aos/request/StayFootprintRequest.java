/*
 * Asks for the footprints of one alohaId; buildUrl signs deviceInfo followed by alohaId.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "stay/footprint/?")
public class StayFootprintRequest extends ApiRequest {
	
	@Param(value = "ixnoria_id")
	public String alohaId;
	
	public StayFootprintRequest(Context context, String alohaId) {
		super(context);
		this.alohaId = alohaId;
	}


	@Override
	public String buildUrl() {
		signature = SignUtil.md5Sign(deviceInfo+alohaId);
		return buildQuery(this);
	}

}
