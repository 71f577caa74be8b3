/*
 * Stand-in for the Tencent Weibo SDK (com.tencent.weibo.sdk.android), a share/sign-in SDK.
 * Own code, written from the app's calls: sign-in through the Tencent Weibo client. No client is
 * installed here, so auth tells the registered listener so at once.
 */
package com.tencent.weibo.sdk.android.component.sso;

import android.content.Context;

public final class AuthHelper {

    private static OnAuthListener listener;

    private AuthHelper() {
    }

    public static void register(Context context, long appId, String appSecret, OnAuthListener authListener) {
        listener = authListener;
    }

    public static void unregister(Context context) {
        listener = null;
    }

    public static void auth(Context context, String userName) {
        if (listener != null) {
            listener.onWeiBoNotInstalled();
        }
    }
}
