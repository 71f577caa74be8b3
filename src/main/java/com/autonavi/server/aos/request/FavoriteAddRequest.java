/*
 * Adds a place to favorites; buildUrl signs placeId alone, so the signature input is exactly the
 * string given to the constructor.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "favorite/add/?")
public class FavoriteAddRequest extends ApiRequest {
	
	@Param(value = "place_id")
	public String placeId;
	
	public FavoriteAddRequest(Context context, String placeId) {
		super(context);
		this.placeId = placeId;
	}

	@Override
	public String buildUrl() {
		signature = SignUtil.md5Sign(placeId);
		return buildQuery(this);
	}
	
}
