/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), a share/sign-in SDK.
 * Own code, written from the app's calls: the text part of a share message.
 */
package com.sina.weibo.sdk.api;

public class TextObject {
    public String text;
}
