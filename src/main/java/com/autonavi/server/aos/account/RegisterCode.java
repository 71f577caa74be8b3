/*
 * Request that submits a phone number with its verification code as two parameters. The signature
 * covers both values joined with no separator; for example, 1380000 and 4321 are signed as
 * 13800004321.
 */
package com.autonavi.server.aos.account;

import android.content.Context;

import com.autonavi.love.net.SignUtil;
import com.autonavi.server.aos.request.Endpoint;
import com.autonavi.server.aos.request.Param;

@Endpoint(value = "account/register_code/?")
public class RegisterCode extends AccountRequest {

	/** 注册手机号码 **/
	@Param(value = "phone_number")
	public String phoneNumber;

	/** 验证码 **/
	@Param(value = "code")
	public String verifyCode;

	public RegisterCode(Context context, String phoneNumber, String verifyCode) {
		super(context);
		this.phoneNumber = phoneNumber;
		this.verifyCode = verifyCode;
	}

	@Override
	public String buildUrl() {
		signature = SignUtil.md5Sign(phoneNumber + verifyCode);
		return buildQuery((Object) this);
	}

}
