/*
 * Converts WifiManager's integer wifi states into the WifiStateValue enum. The value is either
 * supplied by the caller, as WifiStateMonitor does with broadcast extras, or read live from a
 * WifiManager cached in a static field. This cache is separate from the one in WifiState and is
 * filled from the first context seen.
 */
package com.ixnoria.sdk.device.state;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Collection of APIs that returns Wifi states.
 * Similar to WifiState.java but uses the WifiStateValue enum as return type.
 */
public final class WifiStates {

    public static final String TAG = WifiStates.class.getSimpleName();

    /**
     * DeviceMonitor logs these names lower-cased, e.g. ENABLING becomes "enabling".
     */
    public enum WifiStateValue {
        DISABLED,
        DISABLING,
        ENABLED,
        ENABLING,

        /** The wifi value is unknown, as given by getWifiState(). */
        UNKNOWN,
    }

    private static WifiManager wifiManager;

    /**
     * Unlike getWifiStateValue, this does not check the context; the only call to it comes after
     * that check.
     */
    private static WifiManager getWifiManager(Context context) {
        if (wifiManager == null) {
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        }

        return wifiManager;
    }

    public static WifiStateValue fromWifiState(int wifiState) {
        // Any integer outside the four known states maps to UNKNOWN, so the result is never null;
        // WIFI_STATE_UNKNOWN itself falls to the default branch.
        switch (wifiState) {
            case WifiManager.WIFI_STATE_DISABLING:
                return WifiStateValue.DISABLING;
            case WifiManager.WIFI_STATE_DISABLED:
                return WifiStateValue.DISABLED;
            case WifiManager.WIFI_STATE_ENABLING:
                return WifiStateValue.ENABLING;
            case WifiManager.WIFI_STATE_ENABLED:
                return WifiStateValue.ENABLED;
            default:
                return WifiStateValue.UNKNOWN;
        }
    }

    public static WifiStateValue getWifiStateValue(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null.");
        }

        return fromWifiState(getWifiManager(context).getWifiState());
    }

}
