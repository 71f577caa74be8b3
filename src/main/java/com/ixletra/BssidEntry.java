package com.ixletra;

public final class BssidEntry {
    /**
     * Read directly by ScanChangeDetector.wifiMatched and compared with equals against current
     * scan BSSIDs.
     */
    String bssid = "";

    public BssidEntry(String bssid) {
        this.bssid = bssid;
    }
}
