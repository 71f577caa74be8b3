/*
 * Carries a page number and a favorite count as a signed request; buildUrl signs the two numbers
 * joined as text, then builds the query.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "account/get_profile/?")
public class AccountGetProfileRequest extends ApiRequest {
	
	@Param(value = "page_num")
	public int pageNum;
	
	@Param(value = "favorite_num")
	public int favoriteNum;
	
	public AccountGetProfileRequest(Context context, int pageNum, int favoriteNum) {
		super(context);
		this.pageNum = pageNum;
		this.favoriteNum = favoriteNum;
	}

	@Override
	public String buildUrl() {
		// The leading "" forces text joining: pageNum 2 and favoriteNum 10 sign "210", not their
		// sum 12.
		signature = SignUtil.md5Sign(""+pageNum+favoriteNum);
		return buildQuery(this);
	}
	
}
