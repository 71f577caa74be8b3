/*
 * Has no parameters of its own, so its query holds only the sign, device info and common pairs.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "friend/invite_all/?")
public class FriendInviteAllRequest extends ApiRequest {

    public FriendInviteAllRequest(Context context) {
        super(context);
    }

    @Override
    public String buildUrl() {
        // The device id alone forms the signed string.
        signature = SignUtil.md5Sign(deviceInfo);
        return buildQuery(this);
    }

}
