/*
 * Requests the invited users of a card, signed over the device id followed by the card id.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "card/invite/users/?")
public class CardInviteUsersRequest extends ApiRequest {

    @Param(value = "cardID")
    public int cardId;

    public CardInviteUsersRequest(Context context, int cardId) {
        super(context);
        this.cardId = cardId;
    }

    @Override
    public String buildUrl() {
        // Joins as text, e.g. device "abc" and card 5 sign "abc5".
        signature = SignUtil.md5Sign(deviceInfo + cardId);
        return buildQuery(this);
    }
}
