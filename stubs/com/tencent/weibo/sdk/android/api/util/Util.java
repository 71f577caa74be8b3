/*
 * Stand-in for the Tencent Weibo SDK (com.tencent.weibo.sdk.android), a share/sign-in SDK.
 * Own code, written from the app's calls: the SDK's small stores: values kept in the app's
 * SharedPreferences, and the SDK's configuration, which is empty here.
 */
package com.tencent.weibo.sdk.android.api.util;

import android.content.Context;

import java.util.Properties;

public final class Util {

    private static final String PREFS = "tencent_weibo_sdk";

    private Util() {
    }

    public static void saveSharePersistent(Context context, String key, String value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static String getSharePersistent(Context context, String key) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
    }

    public static Properties getConfig() {
        return new Properties();
    }
}
