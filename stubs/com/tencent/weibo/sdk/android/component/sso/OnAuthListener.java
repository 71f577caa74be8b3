/*
 * Stand-in for the Tencent Weibo SDK (com.tencent.weibo.sdk.android), a share/sign-in SDK.
 * Own code, written from the app's calls: the receiver of a sign-in result.
 */
package com.tencent.weibo.sdk.android.component.sso;

public interface OnAuthListener {

    void onWeiBoNotInstalled();

    void onWeiboVersionMisMatch();

    void onAuthFail(int result, String err);

    void onAuthPassed(String name, WeiboToken token);
}
