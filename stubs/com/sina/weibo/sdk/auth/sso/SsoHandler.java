/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), a share/sign-in SDK.
 * Own code, written from the app's calls: sign-in through the Weibo client. No client can be reached
 * from here, so authorize reports at once that sign-in is not available.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {

    private final Activity activity;
    private final WeiboAuth weiboAuth;

    public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
        this.activity = activity;
        this.weiboAuth = weiboAuth;
    }

    public void authorize(WeiboAuthListener listener) {
        // No web sign-in is tried either, where the SDK falls back to a web sign-in dialog when
        // the client is absent.
        listener.onWeiboException(new WeiboException("微博授权不可用：未安装微博客户端"));
    }

    /** The result of a client sign-in; none is ever started, so there is nothing to take. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
