/*
 * Requests the users who favoured a bbs entry; the id comes from setBbsId, which must be called
 * before buildUrl.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "/bbs/favour_users/?")
public class BbsFavourUsersRequest extends ApiRequest {

    public BbsFavourUsersRequest(Context context) {
        super(context);
    }
    
    @Param(value = "bbs_id")
    public String bbsId;

    public void setBbsId(String bbsId) {
        this.bbsId = bbsId;
    }

    /**
     * Defaults to "1" and is signed after the id, e.g. id "8" gives "81".
     */
    @Param(value = "direction")
    public String direction = "1";

    @Override
    public String buildUrl() {
        signature = SignUtil.md5Sign(bbsId + direction);
        return buildQuery(this);
    }
}
