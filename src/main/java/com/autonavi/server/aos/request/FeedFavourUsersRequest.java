/*
 * Lists the users who favoured a feed; every field is text, and pageNum stays at "4" because no
 * constructor or setter changes it.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "/feed/favour_users/?")
public class FeedFavourUsersRequest extends ApiRequest {
	
	@Param(value = "feed_id")
	public String feedId = "";

	@Param(value = "create_time")
	public String createTime = "";
	
	@Param(value = "direction")
	public String direction = "";
	
	@Param(value = "page_num")
	public String pageNum = "4";
	
	public FeedFavourUsersRequest(Context context, String feedId, String createTime,  String direction) {
		super(context);
		this.feedId = feedId;
		this.createTime = createTime;
		this.direction = direction;
	}

	@Override
	public String buildUrl() {
		// Signs feedId, createTime, direction and pageNum joined, so "9", "0" and "1" with the
		// default page size give "9014", and a null argument appears as "null".
		signature = SignUtil.md5Sign(feedId + createTime + direction + pageNum);
		return buildQuery(this);
	}
	
}
