/*
 * Stand-in for the map maker's location SDK class com.autonavi.aps.amapapi.NearDetailFragment, of
 * which ScanOverlapCalculator uses only ScanSample: one wifi scan with the position it gave (not
 * the app's own NearDetailFragment).
 */
package com.autonavi.aps.amapapi;

import android.net.wifi.ScanResult;

import java.util.List;

public class NearDetailFragment {

    public static class ScanSample {
        private final List<ScanResult> scans;
        private final AmapLoc location;

        public ScanSample(List<ScanResult> scans, AmapLoc location) {
            this.scans = scans;
            this.location = location;
        }

        public List<ScanResult> getScans() {
            return scans;
        }

        public AmapLoc getLocation() {
            return location;
        }
    }
}
