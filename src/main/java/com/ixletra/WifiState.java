/*
 * Plain record owned by one detector. The location starts null and the BSSID list empty; the list
 * reference is final, but its contents can change.
 */
package com.ixletra;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * What a detector remembers of its last wifi collection.
 */
final class WifiState {
    Location lastLocation = null;
    final List<BssidEntry> lastBssids = new ArrayList<BssidEntry>();

    WifiState(ScanChangeDetector detector) {
    }
}
