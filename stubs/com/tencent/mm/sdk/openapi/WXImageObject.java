/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi), a share SDK. Own
 * code, written from the app's calls: an image as message content.
 */
package com.tencent.mm.sdk.openapi;

public class WXImageObject implements WXMediaMessage.IMediaObject {

    public String imagePath;

    public void setImagePath(String path) {
        imagePath = path;
    }
}
