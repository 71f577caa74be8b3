/*
 * Builds the request that deletes one bbs entry by id and signs the id's decimal text.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "/bbs/bbs_del/?")
public class BbsDelRequest extends ApiRequest {

    @Param(value = "bbs_id")
    public long bbsId;

    public BbsDelRequest(Context context, long bbsId) {
        super(context);
        this.bbsId = bbsId;
    }


    @Override
    public String buildUrl() {
        // Must be set before buildQuery, which reads it as the sign pair.
        signature = SignUtil.md5Sign(bbsId + "");
        return buildQuery(this);
    }
}
