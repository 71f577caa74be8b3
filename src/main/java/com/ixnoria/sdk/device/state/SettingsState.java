/*
 * Static helpers that read airplane mode and location mode from system settings, picking the
 * settings table by API level. They also derive the requirement strings that DeviceMonitor
 * forwards to PlaceEventBroadcaster, where an empty string means nothing is needed.
 */
package com.ixnoria.sdk.device.state;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.provider.Settings.Global;
import android.provider.Settings.Secure;

/**
 * Collection of APIs that returns setting states.
 */
public class SettingsState {

    public static final String TAG = SettingsState.class.getSimpleName();

    @SuppressLint("NewApi")
    public static boolean isAirplaneModeOn(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null.");
        }

        boolean isOn = true;

        // From API 17 the setting is read from the Global table, below that from System; a missing
        // setting reads 0, meaning off.
        if (Build.VERSION.SDK_INT >= 17) {
            isOn = Global.getInt(
                    context.getContentResolver(),
                    Global.AIRPLANE_MODE_ON,
                    0) != 0;
        } else {
            isOn = Settings.System.getInt(
                    context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON,
                    0) != 0;
        }

        return isOn;
    }

    @SuppressLint("NewApi")
    public static int getLocationModeValue(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null.");
        }

        // -1 stands both for API levels below 19 and for a missing setting;
        // getLocationProviderRequirement uses it to choose between its two results.
        return Build.VERSION.SDK_INT >= 19 ?
                Secure.getInt(context.getContentResolver(),
                        Secure.LOCATION_MODE,
                        -1) :
                -1;
    }

    @SuppressLint("NewApi")
    public static String getLocationModeName(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null.");
        }

        // Below API 19 the result is "unsupported" without reading settings. From API 19, a
        // missing setting reads -1, which locationModeName also maps to "unsupported".
        return Build.VERSION.SDK_INT >= 19 ?
                locationModeName(Secure.getInt(context.getContentResolver(),
                        Secure.LOCATION_MODE,
                        -1)) :
                "unsupported";
    }

    @SuppressLint("NewApi")
    private static String locationModeName(int value) {
        // Maps the four Secure location modes to names; any other value, including -1, gives
        // "unsupported".
        switch (value) {
            case Secure.LOCATION_MODE_OFF:
                return "off";
            case Secure.LOCATION_MODE_SENSORS_ONLY:
                return "sensors_only";
            case Secure.LOCATION_MODE_BATTERY_SAVING:
                return "battery_saving";
            case Secure.LOCATION_MODE_HIGH_ACCURACY:
                return "high_accuracy";
            default:
                return "unsupported";
        }
    }

    public static String getWifiRequirement(Context context) {
        String resultText = "";
        // Returns "needWifiOn" when wifi is disabled below API 18, and "needWifiScanAvailable"
        // when it is disabled on API 18 or later and scan-always is off. It returns "" in every
        // other case, including wifi that is disabling, enabling or on.
        boolean isWifiDisabled = WifiState.isWifiDisabled(context);
        if(isWifiDisabled) {
	        if (Build.VERSION.SDK_INT < 18){
					resultText  = new String("needWifiOn");
	        } else {
	        	boolean wifiAvailable = WifiState.isScanAlwaysAvailable(context);
	            if (!wifiAvailable) {
	            	resultText = new String("needWifiScanAvailable");
	            }
	        }
        }
        return resultText;
    }


	public static String getLocationProviderRequirement(Context context) {
		String resultText = "";
		LocationManager mgr = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		// Only the network provider is checked. When it is disabled, the result is "postKitKat" if
		// the location mode setting is readable and "preKitKat" if getLocationModeValue returns
		// -1. For example, API 21 with network location off gives "postKitKat", and an enabled
		// network provider gives "".
		boolean isNLP = mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!isNLP) {
            if (-1 != SettingsState.getLocationModeValue(context)) {
            	resultText = new String("postKitKat");
            } else {
            	resultText = new String("preKitKat");
            }
        }
		return resultText;
	}

}
