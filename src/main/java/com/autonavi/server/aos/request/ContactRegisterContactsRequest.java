/*
 * Has no fields of its own; buildUrl signs only the inherited deviceInfo, then builds the query.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "contact/register_contacts/?")
public class ContactRegisterContactsRequest extends ApiRequest {
	
	public ContactRegisterContactsRequest(Context context) {
		super(context);
	}

	@Override
	public String buildUrl() {
		signature = SignUtil.md5Sign(deviceInfo);
		return buildQuery(this);
	}

}
