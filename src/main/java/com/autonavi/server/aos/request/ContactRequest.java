/*
 * Has no fields of its own; buildUrl signs the inherited deviceInfo and builds the query.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "contact/?")
public class ContactRequest extends ApiRequest {
	
	public ContactRequest(Context context) {
		super(context);
	}

	@Override
	public String buildUrl() {
		signature = SignUtil.md5Sign(deviceInfo);
		return buildQuery(this);
	}

}
