/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), a share/sign-in SDK.
 * Own code, written from the app's calls: the share API.
 */
package com.sina.weibo.sdk.api.share;

import android.content.Intent;

public interface IWeiboShareAPI {

    /** Whether a Weibo client that can share is installed. */
    boolean checkEnvironment(boolean showDownloadDialog);

    boolean registerApp();

    boolean sendRequest(SendMultiMessageToWeiboRequest request);

    boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);
}
