/*
 * Asks for one user's posts by uid, create time and direction; the one-argument constructor leaves
 * createTime at 0 and direction at "0".
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "/bbs/user_bbs/?")
public class BbsUserBbsRequest extends ApiRequest {
	
	@Param(value = "uid")
	public String uid;
	
	@Param(value = "create_time")
	public long createTime;
	@Param(value = "direction")
	public String direction = "0";
	
	
	public BbsUserBbsRequest(Context context, String uid) {
		super(context);
		this.uid = uid;
	}
	public BbsUserBbsRequest(Context context, String uid, long createTime, String direction) {
		super(context);
		this.uid = uid;
		this.createTime = createTime;
		this.direction = direction;
	}

	@Override
	public String buildUrl() {
		signature = SignUtil.md5Sign(uid+createTime+direction);
		return buildQuery(this);
	}
	
}
