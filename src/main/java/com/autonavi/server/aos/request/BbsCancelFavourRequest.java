/*
 * Carries a single bbs_id as a signed request; buildUrl signs the id's decimal text, so 42 signs
 * "42", then builds the query.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "/bbs/cacel_favour/?")
public class BbsCancelFavourRequest extends ApiRequest {
	
	@Param(value = "bbs_id")
	public long bbsId;
	
	public BbsCancelFavourRequest(Context context, long bbsId) {
		super(context);
		this.bbsId = bbsId;
	}

	@Override
	public String buildUrl() {
		signature = SignUtil.md5Sign(""+bbsId);
		return buildQuery(this);
	}
	
}
