/*
 * Polls with no fields of its own; buildUrl signs deviceInfo, or "" in its place when deviceInfo
 * is null.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "notice/lunxun/?")
public class NoticeLunxunRequest extends ApiRequest {
	
	public NoticeLunxunRequest(Context context) {
		super(context);
	}

	@Override
	public String buildUrl() {
		signature = SignUtil.md5Sign((deviceInfo == null ? "" : deviceInfo ));
		return buildQuery(this);
	}

}
