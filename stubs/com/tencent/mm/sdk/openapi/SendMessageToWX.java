/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi), a share SDK. Own
 * code, written from the app's calls: the request to share a message to a chat or the timeline.
 */
package com.tencent.mm.sdk.openapi;

public final class SendMessageToWX {

    private SendMessageToWX() {
    }

    public static class Req extends BaseReq {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;
    }
}
