/*
 * Asks for the letters exchanged with one user, paged by create time, direction and page number.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "letter/dialog/?")
public class LetterDialogRequest extends ApiRequest {

	@Param(value = "to_uid")
	public String toUid;
	
	@Param(value = "create_time")	public long createTime;

	@Param(value = "direction")	public int direction;
	
	@Param(value = "page_num")	public int pageNum;
	
	public LetterDialogRequest(Context context, String toUid, long createTime, int direction, int pageNum) {
		super(context);
		this.createTime = createTime;
		this.direction = direction;
		this.pageNum = pageNum;
		this.toUid = toUid;
	}

	@Override
	public String buildUrl() {
		// Signs toUid, createTime, direction and pageNum joined as text, so "u", 0, 1 and 20 give
		// "u0120"; a null toUid appears as "null".
		signature = SignUtil.md5Sign(toUid + createTime+ direction+ pageNum);
		return buildQuery(this);
	}

}
