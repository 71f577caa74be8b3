/*
 * Stand-in for the map maker's location SDK helpers (com.autonavi.aps.amapapi.LocationUtils) used
 * by ScanOverlapCalculator: validity checks and the distance between two positions.
 */
package com.autonavi.aps.amapapi;

import android.location.Location;
import android.net.wifi.ScanResult;

public class LocationUtils {

    /**
     * A position inside the valid range, not (0,0), with a positive accuracy.
     */
    public static boolean isValid(AmapLoc loc) {
        return loc != null && loc.getAccuracy() > 0
                && Math.abs(loc.getLat()) <= 90 && Math.abs(loc.getLon()) <= 180
                && !(loc.getLat() == 0 && loc.getLon() == 0);
    }

    /**
     * A scan result with a BSSID that is not all zeros.
     */
    public static boolean isValid(ScanResult result) {
        return result != null && result.BSSID != null && !result.BSSID.equals("00:00:00:00:00:00");
    }

    /**
     * Metres between {lat1, lon1, lat2, lon2}.
     */
    public static double calculateDistance(double[] latLngs) {
        float[] results = new float[1];
        Location.distanceBetween(latLngs[0], latLngs[1], latLngs[2], latLngs[3], results);
        return results[0];
    }
}
