/*
 * Names the other user by to_uid; buildUrl signs that uid alone and then builds the query.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "letter/empty/?")
public class LetterEmptyRequest extends ApiRequest {
	
	@Param(value = "to_uid")
	public String toUid;
	
	public LetterEmptyRequest(Context context, String toUid) {
		super(context);
		this.toUid = toUid;
	}

	@Override
	public String buildUrl() {
		signature = SignUtil.md5Sign(toUid);
		return buildQuery(this);
	}

}
