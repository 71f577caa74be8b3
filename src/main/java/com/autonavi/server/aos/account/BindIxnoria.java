/*
 * Request that binds an ixnoria_id to the account. The id is sent as the ixnoria_id parameter, and
 * the signature is taken over the id followed by the inherited deviceInfo.
 */
package com.autonavi.server.aos.account;

import android.content.Context;

import com.autonavi.love.net.SignUtil;
import com.autonavi.server.aos.request.Endpoint;
import com.autonavi.server.aos.request.Param;

/**
 * 绑定 ixnoria_id
 */
@Endpoint(value = "account/bind_ixnoria/?")
public class BindIxnoria extends AccountRequest {

	@Param(value = "ixnoria_id")
	public String alohaId;

	public BindIxnoria(Context context, String id) {
		super(context);
		this.alohaId = id;
	}

	@Override
	public String buildUrl() {
		signature = SignUtil.md5Sign(alohaId + deviceInfo);
		return buildQuery((Object) this);
	}

}
