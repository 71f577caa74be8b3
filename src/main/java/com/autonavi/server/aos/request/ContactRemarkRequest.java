/*
 * Has no fields of its own, so its signature input is just the inherited deviceInfo.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "contact/remark/?")
public class ContactRemarkRequest extends ApiRequest {
	
	public ContactRemarkRequest(Context context) {
		super(context);
	}

	@Override
	public String buildUrl() {
		signature = SignUtil.md5Sign(deviceInfo);
		return buildQuery(this);
	}

}
