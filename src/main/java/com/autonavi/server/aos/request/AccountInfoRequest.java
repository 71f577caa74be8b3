/*
 * Asks for a user's info by uid plus a favorite count, which the two-argument constructor sets to
 * 0; buildUrl signs the id followed by the count.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "account/info/?")
public class AccountInfoRequest extends ApiRequest {
	
	@Param(value = "uid")
	public String uid;
	
	@Param(value = "favorite_num")
	public int favoriteNum;
	
	public AccountInfoRequest(Context context, String uid, int favoriteNum) {
		super(context);
		this.uid = uid;
		this.favoriteNum = favoriteNum;
	}
	
	public AccountInfoRequest(Context context, String uid) {
		super(context);
		this.uid = uid;
		this.favoriteNum = 0;
	}

	@Override
	public String buildUrl() {
		// uid "u1" with favoriteNum 0 signs "u10"; a null uid is joined as the text "null".
		signature = SignUtil.md5Sign(uid+""+favoriteNum);
		return buildQuery(this);
	}

}
