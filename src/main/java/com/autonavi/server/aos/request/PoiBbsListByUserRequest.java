/*
 * Lists a user's bbs entries from a creation time in a direction, on the same endpoint as the
 * by-place request but keyed by user_id.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "bbs/poi_bbs_list/?")
public class PoiBbsListByUserRequest extends ApiRequest {

    @Param(value = "user_id")
    public String userId;
    @Param(value = "create_time")
    public long createTime;
    @Param(value = "direction")
    public int direction;

    public PoiBbsListByUserRequest(Context context, String userId, long createTime, int direction) {
        super(context);
        this.userId = userId;
        this.createTime = createTime;
        this.direction = direction;
    }

    @Override
    public String buildUrl() {
        // userId comes first, so the numbers join as text, e.g. "u1", 100, 0 sign "u11000".
        signature = SignUtil.md5Sign(userId + createTime + direction);
        return buildQuery(this);
    }
}
