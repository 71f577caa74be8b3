/*
 * Static wifi queries built on a WifiManager cached in a static field on first use, plus a
 * ConnectivityManager lookup for the connected check. The cached manager comes from the first
 * context seen and is reused for every later call.
 */
package com.ixnoria.sdk.device.state;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

/**
 * Collection of APIs that returns wifi states.
 */
public class WifiState {

    public static final String TAG = WifiState.class.getSimpleName();

    private static WifiManager wifiManager;

    private static WifiManager getWifiManager(Context context) {
        // This is checked only when Java assertions are enabled; after caching, the context is not
        // used.
        assert context != null : "context must not be null.";

        if (wifiManager == null) {
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        }

        return wifiManager;
    }

    /**
     * Whether scanning (wifi, bt) is always available.
     * Should only check the returned value for SDK version >= 18.
     * @param context
     * @return the result.
     */
    @SuppressLint("NewApi")
    public static boolean isScanAlwaysAvailable(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null.");
        }

        // Below API 18 this returns false without touching the manager, so "unsupported" and "off"
        // look the same; getWifiRequirement calls it only from API 18 on.
        return Build.VERSION.SDK_INT < 18 ? false :
                getWifiManager(context).isScanAlwaysAvailable();
    }

    public static boolean isWifiDisabled(Context context) {
    	if (context == null) {
            throw new IllegalArgumentException("context cannot be null.");
        }
    	int wifiState = getWifiManager(context).getWifiState();
    	// Only the fully disabled state counts; DISABLING, ENABLING and UNKNOWN all return false.
    	return (wifiState == WifiManager.WIFI_STATE_DISABLED);
	}
    
    public static boolean isWifiConnected(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null.");
        }

        // Fetches the ConnectivityManager on each call rather than using a cache.
        ConnectivityManager connManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        // Asks for the wifi network type specifically, so the answer concerns wifi whichever
        // network is active.
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return mWifi.isConnected();
    }
    
}
