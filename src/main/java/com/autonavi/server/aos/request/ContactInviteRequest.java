/*
 * Sends a contact invitation to one user id and signs that id alone.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "contact/invite/?")
public class ContactInviteRequest extends ApiRequest {

    public ContactInviteRequest(Context context, String uid) {
        super(context);
        userId = uid;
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
