/*
 * Sets a user's status on a card. The card id, user id and status each come through their own
 * setter, and all three are expected before buildUrl.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "/card/user/set/?")
public class CardUserSetRequest extends ApiRequest {
    @Param(value = "cardID")
    public String cardId;
    
    public void setCardId(String cardId) {
        this.cardId = cardId;
    }
    @Param(value = "uid")
    public String userId;
    
    public void setUserId(String userId) {
        this.userId = userId;
    }
    @Param(value = "status")
    public String status;

    
    public void setStatus(String status) {
        this.status = status;
        
    }
    

    public CardUserSetRequest(Context context) {
        super(context);
        
    }

    @Override
    public String buildUrl() {
       
        // Signs card id, user id and status joined in that order, e.g. "9", "u1", "2" sign "9u12".
        signature = SignUtil.md5Sign(cardId + userId + status);
        return buildQuery(this);
    }
}
