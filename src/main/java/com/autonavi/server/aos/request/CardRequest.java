/*
 * Requests card data for one user id, signed over the device id followed by the user id.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "/card/?")
public class CardRequest extends ApiRequest {

    @Param(value = "uid")
    public String userId;

    public CardRequest(Context context, String userId) {
        super(context);
        this.userId = userId;
    }

    @Override
    public String buildUrl() {
        // deviceInfo comes first in the signed string, then userId.
        signature = SignUtil.md5Sign(deviceInfo + userId);
        return buildQuery(this);
    }
}
