/*
 * Stand-in for the Umeng social SDK (com.umeng.socialize), which the app uses only to count
 * shares. Own code, written from the app's calls: makes the share-counting service. Umeng's servers are not
 * reachable from here, so the service records nothing and calls no listener.
 */
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.UMShareMsg;
import com.umeng.socialize.controller.listener.SocializeListeners;

public final class UMServiceFactory {

    private UMServiceFactory() {
    }

    public static UMSocialService getUMSocialService(String descriptor, RequestType type) {
        return new UMSocialService() {
            @Override
            public void postShareByCustomPlatform(Context context, String userId, String platform,
                    UMShareMsg message, SocializeListeners.SnsPostListener listener) {
            }
        };
    }
}
