/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), a share/sign-in SDK.
 * Own code, written from the app's calls: the receiver of share results.
 */
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

    interface Response {
        void onResponse(BaseResponse response);
    }
}
