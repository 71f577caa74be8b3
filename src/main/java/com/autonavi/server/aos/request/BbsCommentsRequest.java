/*
 * Asks for comments by user id, a create time and a direction; buildUrl signs those three values
 * joined as text in that order.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "/bbs/comments/?")
public class BbsCommentsRequest extends ApiRequest {

	@Param(value = "user_id")
	public String userId;
	@Param(value = "create_time")
	public long createTime;
	@Param(value = "direction")
	public int direction;
	
	public BbsCommentsRequest(Context context, String userId, long createTime, int direction) {
		super(context);
		this.userId = userId;
		this.createTime = createTime;
		this.direction = direction;
	}

	@Override
	public String buildUrl() {
		// userId comes first, so the numbers are appended as text: "a", 100 and 1 sign "a1001".
		signature = SignUtil.md5Sign(userId+createTime+direction);
		return buildQuery(this);
	}

}
