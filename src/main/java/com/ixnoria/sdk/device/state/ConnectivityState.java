/*
 * Static helpers that read connectivity state through a ConnectivityManager cached in a static
 * field on first use. The manager comes from whichever context first reaches
 * getConnectivityManager and is reused for every later call, whatever context is passed.
 */
package com.ixnoria.sdk.device.state;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.reflect.Method;

/**
 * Collection of APIs that returns connectivity related device states.
 */
public class ConnectivityState {

    public static final String TAG = ConnectivityState.class.getSimpleName();

    private static ConnectivityManager connectivityManager;

    private static ConnectivityManager getConnectivityManager(Context context) {
        // This is checked only when Java assertions are enabled. Once the manager is cached, a
        // null context is not noticed here at all.
        assert context != null : "context must not be null.";

        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        return connectivityManager;
    }

    /**
     * @param context
     * @return mobile data state
     */
    public static boolean isMobileDataEnabled(Context context) {
        boolean state = false;
        try {
            // Looks up a method named getMobileDataEnabled declared on the manager's runtime class
            // and invokes it by reflection. Any failure, such as a missing method or denied
            // access, returns false.
            final Method method = Class.forName(getConnectivityManager(context).getClass().getName())
                    .getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            state = (boolean) method.invoke(getConnectivityManager(context));
            return state;
        } catch (Exception e) {
            // do nothing
            return state;
        }
    }

    /**
     * @param context
     * @return the active NetworkInfo for connectivity on this device
     */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null.");
        }

        // May return null when no network is active; DeviceMonitor.saveConnectivity turns that
        // into "N/A" fields.
        return getConnectivityManager(context).getActiveNetworkInfo();
    }

}
