/*
 * Login request with phone number, verification code and device info as required parameters, and
 * ixnoria_id as an optional one that is dropped when empty.
 */
package com.autonavi.server.aos.account;

import android.content.Context;

import com.autonavi.love.net.SignUtil;
import com.autonavi.server.aos.request.Endpoint;
import com.autonavi.server.aos.request.Param;
import com.autonavi.server.aos.request.SignedParam;

@Endpoint(value = "account/login_code/?")
public class LoginCode extends AccountRequest {

	/** 注册手机号码 */
	@Param(value = "phone_number")
	public String phoneNumber;

	/** 验证码 */
	@Param(value = "code")
	public String verifyCode;

	/** device_info 客户端设备信息 */
	@Param(value = "device_info")
	public String deviceInfo2;

	/** 支持alohar登录 */
	@SignedParam(value = "ixnoria_id")
	public String alohaId = "";

	/**
	 * The deviceInfo argument is stored in deviceInfo2, the field sent as device_info. That field
	 * is separate from the inherited deviceInfo used by other requests.
	 */
	public LoginCode(Context context, String phoneNumber, String verifyCode,
			String deviceInfo, String alohaId) {
		super(context);
		this.phoneNumber = phoneNumber;
		this.verifyCode = verifyCode;
		this.deviceInfo2 = deviceInfo;
		this.alohaId = alohaId;
	}

	@Override
	public String buildUrl() {
		// The four values are joined with no separator, in this order. For example, 1380000, 4321,
		// devA and an empty id are signed as 13800004321devA.
		signature = SignUtil.md5Sign(phoneNumber + verifyCode + deviceInfo2
				+ alohaId);
		return buildQuery((Object) this);
	}

}
