/*
 * Removes a footprint by numeric place id and alohaId.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "/stay/footprint/rm/?")
public class StayFootprintRemoveRequest extends ApiRequest {
	
	@Param(value = "place_id")
	public long placeId;
	
	@Param(value = "ixnoria_id")
	public String alohaId;
	
	public StayFootprintRemoveRequest(Context context,long placeId,String alohaId) {
		super(context);
		this.alohaId = alohaId;
		this.placeId = placeId;
	}

	@Override
	public String buildUrl() {
		// A long plus a String joins as text, so placeId 42 and alohaId "a" sign "42a", and a null
		// alohaId gives "42null".
		signature = SignUtil.md5Sign(placeId+alohaId);
		return buildQuery(this);
	}

}
