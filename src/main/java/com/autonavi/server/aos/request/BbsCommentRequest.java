/*
 * Builds a request posting a comment on a bbs entry, with its content and an anonymity flag.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "/bbs/comment/?")
public class BbsCommentRequest extends ApiRequest {

    @Param(value = "bbs_id")
    public long bbsId;
    @Param(value = "content")
    public String content;
    @Param(value = "is_anonymity")
    public String anonymous;

    public BbsCommentRequest(Context context, long bbsId, String content, String anonymous) {
        super(context);
        this.bbsId = bbsId;
        this.content = content;
        this.anonymous = anonymous;
    }


    @Override
    public String buildUrl() {
        // The long joins as text with the strings, e.g. 7, "hi", "1" sign "7hi1"; content is
        // signed raw but URL-encoded in the query.
        signature = SignUtil.md5Sign(bbsId + content + anonymous);
        return buildQuery(this);
    }
}
