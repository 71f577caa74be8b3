/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi), a share SDK. Own
 * code, written from the app's calls: the API to the WeChat client.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    /** The API level the installed client supports, 0 without a client. */
    int getWXAppSupportAPI();

    boolean sendReq(BaseReq req);
}
