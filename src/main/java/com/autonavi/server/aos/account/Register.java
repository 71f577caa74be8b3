/*
 * Registration request that sends one phone_number parameter through AccountRequest's builder. The
 * signature is computed over that phone number alone.
 */
package com.autonavi.server.aos.account;

import android.content.Context;

import com.autonavi.love.net.SignUtil;
import com.autonavi.server.aos.request.Endpoint;
import com.autonavi.server.aos.request.Param;

@Endpoint(value = "account/register/?")
public class Register extends AccountRequest {

	/** 注册手机号码 **/
	@Param(value = "phone_number")
	public String phoneNumber;

	public Register(Context context, String phoneNumber) {
		super(context);
		this.phoneNumber = phoneNumber;
	}

	@Override
	public String buildUrl() {
		signature = SignUtil.md5Sign(phoneNumber);
		return buildQuery((Object) this);
	}

}
