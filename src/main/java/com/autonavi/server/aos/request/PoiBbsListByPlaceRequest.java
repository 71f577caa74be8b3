/*
 * Lists bbs entries for one place id, on the same endpoint the by-user request uses.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "bbs/poi_bbs_list/?")
public class PoiBbsListByPlaceRequest extends ApiRequest {

    @Param(value = "place_id")
    public long placeId;

    public PoiBbsListByPlaceRequest(Context context, long placeId) {
        super(context);
        this.placeId = placeId;
    }

    @Override
    public String buildUrl() {

        // Adding an empty string converts the long to text, e.g. 100 becomes "100".
        signature = SignUtil.md5Sign(placeId + "");
        return buildQuery(this);
    }
}
