/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi), a share SDK. Own
 * code, written from the app's calls: a request to the WeChat client.
 */
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
    public String transaction;
}
