/*
 * Asks for a stay list; uid and alohaId start as "" and are set through setters, while direction
 * and lastTime come from the constructor.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "stay/list/?")
public class StayListRequest extends ApiRequest {

	@SignedParam(value = "uid")
	public String uid = "";
	
	@SignedParam(value = "ixnoria_id")
	public String alohaId = "";

	@Param(value = "direction")
	public int direction;

	@Param(value = "last_time")
	public long lastTime;

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setAlohaId(String alohaId) {
		this.alohaId = alohaId;
	}

	public StayListRequest(Context context, int direction, long lastTime) {
		super(context);
		this.direction = direction;
		this.lastTime = lastTime;
	}

	@Override
	public String buildUrl() {
		// Signs uid, alohaId, lastTime and then direction, so lastTime comes before direction
		// despite the field order: "u", "", 100 and 1 give "u1001".
		signature = SignUtil.md5Sign(uid + alohaId
				+lastTime+direction
				);
		return buildQuery(this);
	}
}
