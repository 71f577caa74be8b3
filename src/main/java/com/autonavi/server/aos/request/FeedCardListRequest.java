/*
 * Asks for the feed on the same path as FeedListRequest, adding a cardID value set through
 * setCardId; pageNum defaults to 30 and a null alohaId is stored as "".
 */
package com.autonavi.server.aos.request;

import android.app.Activity;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "feed/list/?")
public class FeedCardListRequest extends ApiRequest {
	
	@Param(value = "create_time")
	public long createTime;
	
	@Param(value = "direction")
	public int direction;
	
	@Param(value = "ixnoria_id")
	public String alohaId = "";
	
	@Param(value = "page_num")
	public int pageNum = 30;
	
	@Param(value = "cardID")
	public String cardId = "";
	
	public FeedCardListRequest(Activity context ,long createTime,int direction,String alohaId) {
		super(context);		
		this.createTime = createTime;
		this.direction = direction;
		this.alohaId = alohaId;
		if ( alohaId == null ) {
			this.alohaId = "";
		}
	}
	
	public void setCardId(String id) {
		cardId = id;
	}

	/**
	 * Signs deviceInfo, alohaId, createTime, direction, pageNum and cardId with no separators, so
	 * pageNum 30 and cardId "7" end the input with "307"; setCardId must come before this call.
	 */
	@Override
	public String buildUrl() {
		signature = SignUtil.md5Sign(
				deviceInfo + alohaId + createTime + direction + pageNum+cardId);
		return buildQuery(this);
	}

}
