/*
 * Cancels a favourite place by its string id and signs that id alone.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "favorite/cancel/?")
public class FavoriteCancelRequest extends ApiRequest {

    public FavoriteCancelRequest(Context context, String id) {
        super(context);
        this.placeId = id;
    }

    @Param(value = "place_id")
    public String placeId;

 
    
    @Override
    public String buildUrl() {
        // Must be set before buildQuery, which reads it as the sign pair.
        signature = SignUtil.md5Sign(placeId);
        return buildQuery(this);
    }
}
