/*
 * Handles a friend invitation by its invite id and signs the id's decimal text.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "friend/deal/?")
public class FriendDealRequest extends ApiRequest {

    public FriendDealRequest(Context context, long inviteId) {
        super(context);
        this.inviteId = inviteId;
    }

    @Param(value = "invite_id")
    public long inviteId;

    @Override
    public String buildUrl() {
        // Adding an empty string converts the long to text, e.g. 30 becomes "30".
        signature = SignUtil.md5Sign(inviteId + "");
        return buildQuery(this);
    }
}
