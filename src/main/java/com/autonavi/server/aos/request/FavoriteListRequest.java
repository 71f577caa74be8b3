/*
 * Asks for a user's favorites, paged by create time, direction and page number.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "favorite/list/?")
public class FavoriteListRequest extends ApiRequest {
	
	@Param(value = "uid")
	public String uid;
	@Param(value = "create_time")
	public long createTime;
	@Param(value = "direction")
	public int direction;
	@Param(value = "page_num")
	public int pageNum;
	
	public FavoriteListRequest(Context context, String uid, long createTime, int direction, int pageNum) {
		super(context);
		this.uid = uid;
		this.createTime = createTime;
		this.direction = direction;
		this.pageNum = pageNum;
	}

	/**
	 * The signature input is deviceInfo, then uid, createTime, direction and pageNum with no
	 * separators, so "u", 0, 1 and 20 add "u0120" after deviceInfo.
	 */
	@Override
	public String buildUrl() {
		signature = SignUtil.md5Sign(
					deviceInfo + uid + createTime + direction + pageNum);
		return buildQuery(this);
	}

}
