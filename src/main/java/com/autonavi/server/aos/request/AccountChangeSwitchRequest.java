/*
 * Sends the is_open flag as a signed request: buildUrl signs the flag's decimal text, then builds
 * the query from this object.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "account/change_switch/?")
public class AccountChangeSwitchRequest extends ApiRequest {
	
	@Param(value = "is_open")
	public int isOpen;
	
	public AccountChangeSwitchRequest(Context context, int isOpen) {
		super(context);
		this.isOpen = isOpen;
	}

	@Override
	public String buildUrl() {
		// ""+isOpen turns the int into text, so isOpen 1 is signed as "1".
		signature = SignUtil.md5Sign(""+isOpen);
		return buildQuery(this);
	}

}
