/*
 * Clears a stay's remark, sending the stay id and alohaId.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "stay/remove_remark/?")
public class StayRemoveRemarkRequest extends ApiRequest {
	
	@SignedParam(value = "ixnoria_id")
	public String alohaId;
	
	@Param(value = "stay_id")
	public long stayId;
	
	public StayRemoveRemarkRequest(Context context, long stayId, String alohaId) {
		super(context);
		this.stayId = stayId;
		this.alohaId = alohaId;
	}

	@Override
	public String buildUrl() {
		// The leading "" turns stayId into text, so 9 and "a" sign "9a".
		signature = SignUtil.md5Sign(""+stayId+alohaId);
		return buildQuery(this);
	}

}
