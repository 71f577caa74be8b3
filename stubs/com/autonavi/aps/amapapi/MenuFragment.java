/*
 * Stand-in for the map maker's location SDK class com.autonavi.aps.amapapi.MenuFragment, of which
 * ScanOverlapCalculator uses only the metric names (not the app's own MenuFragment).
 */
package com.autonavi.aps.amapapi;

public class MenuFragment {

    public enum OverlapMetric {
        SCAN_OVERLAP_RATIO_0_2,
        SCAN_OVERLAP_COUNT_0_2,
        SCAN_OVERLAP_MIN_RADIUS_0_2,
        SCAN_OVERLAP_RATIO_1_2,
        WIFI_LOC_DIST_0_1,
        WIFI_LOC_DIST_0_2,
        WIFI_LOC_DIST_1_2,
        CELL_LOC_DIST_0_2
    }
}
