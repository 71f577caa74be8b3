/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), a share/sign-in SDK.
 * Own code, written from the app's calls: a share message of text and image.
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
}
