/*
 * Asks for the memos at a place, paged by create time and direction, with a page size of 30 unless
 * the field is changed.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "memo/list/?")
public class MemoListRequest extends ApiRequest {
	
	@Param(value = "place_id") public String placeId;
	@Param(value = "create_time") public long createTime;
	@Param(value = "direction")	public int direction;
	@Param(value = "page_num") public int pageNum = 30;

	public MemoListRequest(Context context, String placeId, long createTime, int direction) {
		super(context);
		this.placeId = placeId;
		this.createTime = createTime;
		this.direction = direction;
	}

	/**
	 * The signature input is deviceInfo, placeId, createTime, direction and pageNum joined, so for
	 * "p", 0 and 1 the part after deviceInfo is "p0130".
	 */
	@Override
	public String buildUrl() {
		// 计算签名
		signature = SignUtil.md5Sign(deviceInfo + placeId + createTime + direction + pageNum);
		return buildQuery(this);
	}

}
