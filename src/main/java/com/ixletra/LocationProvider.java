/*
 * Two getters for recent cell history and recent wifi scan history; each wifi scan is itself a
 * list of ScanResults.
 */
package com.ixletra;

import android.net.wifi.ScanResult;
import android.telephony.CellLocation;

import java.util.List;

/**
 * Source of the recent cell locations and wifi scans that ScanChangeDetector compares; index 1
 * of each list is the current one.
 */
interface LocationProvider {

    List<CellLocation> getCellLocations();

    List<List<ScanResult>> getWifiScans();
}
