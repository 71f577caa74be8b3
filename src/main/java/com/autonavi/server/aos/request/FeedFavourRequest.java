/*
 * Marks a feed with a favour type; buildUrl signs the two numbers joined as text.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "/feed/favour/?")
public class FeedFavourRequest extends ApiRequest {
	
	@Param(value = "feed_id")
	public long feedId;
	
	@Param(value = "favour_type")
	public int favourType;
	
	public FeedFavourRequest(Context context, long feedId, int favourType) {
		super(context);
		this.feedId = feedId;
		this.favourType = favourType;
	}

	@Override
	public String buildUrl() {
		// The leading "" makes feedId 12 and favourType 1 sign "121", not their sum 13.
		signature = SignUtil.md5Sign(""+feedId+favourType);
		return buildQuery(this);
	}
	
}
