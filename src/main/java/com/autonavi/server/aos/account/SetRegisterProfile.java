/*
 * Request that sets the profile after registration, sending ixnoria_id, nickname and gender. It
 * extends ApiRequest directly, so AccountRequest's encryption does not apply.
 */
package com.autonavi.server.aos.account;

import android.content.Context;
import android.text.TextUtils;

import com.autonavi.love.net.SignUtil;
import com.autonavi.server.aos.request.ApiRequest;
import com.autonavi.server.aos.request.Endpoint;
import com.autonavi.server.aos.request.Param;

@Endpoint(value = "account/set_register_profile/?")
public class SetRegisterProfile extends ApiRequest {

	/**
	 * ixnoria_id 支持alohar登录
	 */
	@Param(value = "ixnoria_id")
	public String alohaId = "";
	/**
	 * nickname 用户昵称
	 */
	@Param(value = "nickname")
	public String nickname = "";
	/**
	 * gender 用户性别
	 */
	@Param(value = "gender")
	public String gender = "男";

	/**
	 * A null id or nickname keeps the empty default. Gender is assigned as given, so a null
	 * argument replaces the default value.
	 */
	public SetRegisterProfile(Context context, String id, String nickName,
			String gender) {
		super(context);
		if (id != null) {
			alohaId = id;
		}
		if (nickName != null) {
			nickname = nickName;
		}
		this.gender = gender;
	}

	@Override
	public String buildUrl() {
		// The id joins the signature only when it is non-empty, and gender is never part of it.
		// With deviceInfo d and nickname n, an empty id signs dn, while id 7 signs d7n.
		if (!TextUtils.isEmpty(alohaId)) {
			signature = SignUtil.md5Sign(deviceInfo + alohaId + nickname);
		} else {
			signature = SignUtil.md5Sign(deviceInfo + nickname);
		}
		return buildQuery((Object) this);
	}

	public String getAlohaId() {
		return alohaId;
	}

	public String getNickname() {
		return nickname;
	}

	public String getGender() {
		return gender;
	}

}
