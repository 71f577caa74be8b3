/*
 * Sends feedback with no fields of its own; its signature input is only the inherited deviceInfo.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "feedback/write/?")
public class FeedbackWriteRequest extends ApiRequest {
	
	public FeedbackWriteRequest(Context context) {
		super(context);
	}

	@Override
	public String buildUrl() {
		signature = SignUtil.md5Sign((deviceInfo) );
		return buildQuery(this);
	}

}
