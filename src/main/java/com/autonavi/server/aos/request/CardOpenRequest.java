/*
 * Opens a card whose id is set through setCardId before buildUrl, and signs that id alone.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "/card/open/?")
public class CardOpenRequest extends ApiRequest {

    @Param(value = "cardID")
    public String cardId;

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public CardOpenRequest(Context context) {
        super(context);
    }

    @Override
    public String buildUrl() {
        // Only the card id is signed; device info is still added to the query by buildQuery.
        signature = SignUtil.md5Sign(cardId);
        return buildQuery(this);
    }
}
