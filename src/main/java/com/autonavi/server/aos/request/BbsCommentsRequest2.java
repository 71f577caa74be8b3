/*
 * Requests comments on a bbs entry from a creation time in a given direction, and also sends a
 * favour count.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "/bbs/comments/?")
public class BbsCommentsRequest2 extends ApiRequest {

    public BbsCommentsRequest2(Context context, long bbsId, long createTime, int direction,
            int favourCount) {
        super(context);
        this.bbsId = bbsId;
        this.createTime = createTime;
        this.direction = direction;
        this.favourCount = favourCount;
    }

    @Param(value = "bbs_id")
    public long bbsId;

    @Param(value = "create_time")
    public long createTime;

    @Param(value = "direction")
    public int direction;

    @Param(value = "favour_count")
    public int favourCount;

    @Override
    public String buildUrl() {
        // The leading empty string forces text joining; without it the four numbers would be
        // added, e.g. 12, 0, 1, 5 sign "12015" rather than 18.
        signature = SignUtil.md5Sign("" + bbsId + createTime + direction + favourCount);
        return buildQuery(this);
    }
}
