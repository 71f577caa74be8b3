/*
 * Deletes a friend by user id and signs that id alone.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "friend/del/?")
public class FriendDelRequest extends ApiRequest {

    public FriendDelRequest(Context context, String uid) {
        super(context);
        this.userId = uid;
    }

    @Param(value = "uid")
    public String userId;

    @Override
    public String buildUrl() {
        // Must be set before buildQuery, which reads it as the sign pair.
        signature = SignUtil.md5Sign(userId);
        return buildQuery(this);
    }
}
