/*
 * Logout request with no parameters of its own. Its URL carries only the endpoint and the common
 * parameters, encrypted by default.
 */
package com.autonavi.server.aos.account;

import android.content.Context;

import com.autonavi.love.net.SignUtil;
import com.autonavi.server.aos.request.Endpoint;

@Endpoint(value = "account/logout/?")
public class Logout extends AccountRequest {

	public Logout(Context context) {
		super(context);
	}

	@Override
	public String buildUrl() {
		signature = SignUtil.md5Sign("");
		return buildQuery((Object) this);
	}

}
