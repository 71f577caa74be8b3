/*
 * Stand-in for the Umeng social SDK (com.umeng.socialize), which the app uses only to count
 * shares. Own code, written from the app's calls: the service that records shares.
 */
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.UMShareMsg;
import com.umeng.socialize.controller.listener.SocializeListeners;

public interface UMSocialService {

    void postShareByCustomPlatform(Context context, String userId, String platform, UMShareMsg message,
            SocializeListeners.SnsPostListener listener);
}
