/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent).
 * Own code, written from the app's calls: Umeng's servers are not reachable from here, so
 * events and page times are only written to the debug log, and the settings change nothing.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public final class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    private MobclickAgent() {
    }

    public static void onEvent(Context context, String eventId) {
        Log.d(TAG, "event " + eventId);
    }

    public static void onResume(Context context) {
        Log.d(TAG, "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "pause " + context.getClass().getSimpleName());
    }

    public static void setDebugMode(boolean debug) {
    }

    public static void openActivityDurationTrack(boolean track) {
    }

    public static void setCatchUncaughtExceptions(boolean catchExceptions) {
    }
}
