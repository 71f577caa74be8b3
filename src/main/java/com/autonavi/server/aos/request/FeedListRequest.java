/*
 * Asks for a page of the feed by create time and direction; pageNum stays 30 unless the public
 * field is changed, and a null alohaId is stored as "".
 */
package com.autonavi.server.aos.request;

import android.app.Activity;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "feed/list/?")
public class FeedListRequest extends ApiRequest {
	
	@Param(value = "create_time")
	public long createTime;
	
	@Param(value = "direction")
	public int direction;
	
	@Param(value = "ixnoria_id")
	public String alohaId = "";
	
	@Param(value = "page_num")
	public int pageNum = 30;
	
	public FeedListRequest(Activity context ,long createTime,int direction,String alohaId) {
		super(context);		
		this.createTime = createTime;
		this.direction = direction;
		this.alohaId = alohaId;
		if ( alohaId == null ) {
			this.alohaId = "";
		}
	}

	/**
	 * The signature input is deviceInfo followed by alohaId, createTime, direction and pageNum,
	 * with no separators between them.
	 */
	@Override
	public String buildUrl() {
		signature = SignUtil.md5Sign(
				deviceInfo + alohaId + createTime + direction + pageNum);
		return buildQuery(this);
	}

}
