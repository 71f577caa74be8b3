/*
 * Sends an alohaId and a placeId, both marked @SignedParam; buildUrl signs them joined, with a
 * null value treated as empty.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "bbs/latest/?")
public class BbsLatestRequest extends ApiRequest {
	
	@SignedParam(value = "ixnoria_id")
	public String alohaId;

	@SignedParam(value = "place_id")
	public String placeId;

	
	public BbsLatestRequest(Context context, String alohaId, String placeId) {
		super(context);
		this.alohaId = alohaId;
		this.placeId = placeId;
		
	}

	@Override
	public String buildUrl() {
		String aId = "";
		String pId = "";
		if ( alohaId != null ) {
			aId = alohaId;
		}
		if ( placeId != null ) {
			pId = placeId;
		}
		signature = SignUtil.md5Sign(aId+pId);
		return buildQuery(this);
	}

}
