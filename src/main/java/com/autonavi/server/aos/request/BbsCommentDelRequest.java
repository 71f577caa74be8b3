/*
 * Builds the request that deletes one comment by its id and signs that id alone.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "/bbs/comment_del/?")
public class BbsCommentDelRequest extends ApiRequest {

    @Param(value = "comment_id")
    public long commentId;

    public BbsCommentDelRequest(Context context, long commentId) {
        super(context);
        this.commentId = commentId;
    }


    @Override
    public String buildUrl() {
        // Adding an empty string turns the long into its decimal text, e.g. 42 becomes "42",
        // before signing.
        signature = SignUtil.md5Sign(commentId + "");
        return buildQuery(this);
    }
}
