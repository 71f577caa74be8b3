/*
 * Stand-in for the map maker's location SDK wifi scanner (com.autonavi.aps.amapapi.WifiScanner)
 * used by ScanOverlapCalculator. That scanner keeps its own cache of scans and positions; with no
 * such cache here, refreshing has nothing to update.
 */
package com.autonavi.aps.amapapi;

public class WifiScanner {

    public static void refresh() {
    }
}
