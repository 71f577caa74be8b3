/*
 * Carries a single bbs_id as a signed request; buildUrl signs the id's decimal text and then
 * builds the query from this object.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "/bbs/favour/?")
public class BbsFavourRequest extends ApiRequest {
	
	@Param(value = "bbs_id")
	public long bbsId;
	
	public BbsFavourRequest(Context context, long bbsId) {
		super(context);
		this.bbsId = bbsId;
	}

	@Override
	public String buildUrl() {
		signature = SignUtil.md5Sign(""+bbsId);
		return buildQuery(this);
	}
	
}
