/*
 * Deletes a memo by id, signed over the device id followed by the memo id.
 */
package com.autonavi.server.aos.request;

import android.content.Context;

import com.autonavi.love.net.SignUtil;

@Endpoint(value = "memo/del/?")
public class MemoDelRequest extends ApiRequest {

    public MemoDelRequest(Context context, String memoId) {
        super(context);
        this.memoId = memoId;
    }

    @Param(value = "memo_id")
    public String memoId;

    @Override
    public String buildUrl() {
        // deviceInfo comes first in the signed string, e.g. "abc" and "m3" sign "abcm3".
        signature = SignUtil.md5Sign(deviceInfo + memoId);
        return buildQuery(this);
    }
}
