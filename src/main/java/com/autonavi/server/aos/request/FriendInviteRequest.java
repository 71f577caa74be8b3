/*
 * Sends a friend invitation that carries a target uid, a remark and a message body.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "friend/invite/?")
public class FriendInviteRequest extends ApiRequest {
	
	@Param(value = "uid")
	public String uid;
	
	@Param(value = "remark")
	public String remark;
	
	@Param(value = "body")
	public String body = "";
	
	
	public FriendInviteRequest(Context context, String uid, String body, String remark) {
		super(context);
		this.uid = uid;
		this.body = body;
		this.remark = remark;
	}

	@Override
	public String buildUrl() {
		// Signs in the order uid, remark, body, unlike the constructor's order uid, body, remark,
		// so constructor arguments "u", "hi", "r" are signed as "urhi".
		signature = SignUtil.md5Sign(uid+remark+body);
		return buildQuery(this);
	}

}
