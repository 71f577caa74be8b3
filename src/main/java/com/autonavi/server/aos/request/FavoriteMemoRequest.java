/*
 * Builds a memo request on AccountRequest rather than ApiRequest; placeId starts as "" and is set
 * through setPlaceId.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;
import com.autonavi.server.aos.account.AccountRequest;

@Endpoint(value = "/favorite/memo/?")
public class FavoriteMemoRequest extends AccountRequest {

	@Param(value = "place_id")
	public String placeId = "";
	
	
	public void setPlaceId(String placeId) {
		this.placeId = placeId;
	}

	public FavoriteMemoRequest(Context context) {
		super(context);
	}

	/**
	 * placeId is read when this method runs, so setPlaceId must be called before buildUrl.
	 */
	@Override
	public String buildUrl() {
		signature = SignUtil.md5Sign(placeId);
		return buildQuery(this);
	}
	

}
