/*
 * Names a stay, sending the stay id, the new name and alohaId.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "stay/add_name/?")
public class StayAddNameRequest extends ApiRequest {
	
	@Param(value = "stay_id")
	public long stayId;
	
	@SignedParam(value = "name")
	public String name;
	
	@SignedParam(value = "ixnoria_id")
	public String alohaId;
	
	public StayAddNameRequest(Context context, long stayId, String name, String alohaId) {
		super(context);
		this.stayId = stayId;
		this.name = name;
		this.alohaId = alohaId;
	}

	@Override
	public String buildUrl() {
		// The leading "" turns the long stayId into text, so 9, "home" and "a" sign "9homea".
		signature = SignUtil.md5Sign(""+stayId+name+alohaId);
		return buildQuery(this);
	}

}
