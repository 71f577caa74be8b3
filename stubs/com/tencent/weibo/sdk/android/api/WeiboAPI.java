/*
 * Stand-in for the Tencent Weibo SDK (com.tencent.weibo.sdk.android), a share/sign-in SDK.
 * Own code, written from the app's calls: the posting API. Tencent Weibo's servers are not reachable
 * from here, so nothing is posted.
 */
package com.tencent.weibo.sdk.android.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.weibo.sdk.android.model.AccountModel;

public class WeiboAPI {

    private final AccountModel account;

    public WeiboAPI(AccountModel account) {
        this.account = account;
    }

    /** Posts text with a picture; a no-op here (the callback, if any, is not called). */
    public void addPic(Context context, String content, String format, double longitude,
            double latitude, Bitmap pic, int syncFlag, int compatibleFlag, Object callback,
            Class<?> targetClass, int resultType) {
    }
}
