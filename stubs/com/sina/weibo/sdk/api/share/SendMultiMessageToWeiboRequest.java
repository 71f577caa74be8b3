/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), a share/sign-in SDK.
 * Own code, written from the app's calls: a request to share a message through the Weibo client.
 */
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class SendMultiMessageToWeiboRequest {
    public String transaction;
    public WeiboMultiMessage multiMessage;
}
