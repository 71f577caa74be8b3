/*
 * Cancels a favour on one feed item by id and signs the id's decimal text.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "/feed/cancel_favour/?")
public class FeedCancelFavourRequest extends ApiRequest {

    @Param(value = "feed_id")
    public long feedId;

    public FeedCancelFavourRequest(Context context, long feedId) {
        super(context);
        this.feedId = feedId;
    }


    @Override
    public String buildUrl() {
        // Adding an empty string converts the long to text, e.g. 15 becomes "15".
        signature = SignUtil.md5Sign(feedId + "");
        return buildQuery(this);
    }
}
