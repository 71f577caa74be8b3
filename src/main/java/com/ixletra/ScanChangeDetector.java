package com.ixletra;

import android.location.Location;
import android.net.wifi.ScanResult;
import android.telephony.CellLocation;

import java.util.List;

/**
 * ScanChangeDetector is used to determine if a new scan result should be collected (i.e. significant change happened). The significance is evaluated
 * based on distance from last collection and cell/wifi matching.
 */
public final class ScanChangeDetector {

    /**
     * Static, so the setters change them for every detector; compared with Location.distanceTo,
     * which is in meters.
     */
    private static int wifiDistanceThreshold = 10; // distance from the last wifi collection beyond which wifi is collected again
    private static int cellDistanceThreshold = 100; // distance from the last cell collection beyond which cell is collected again

    /**
     * Used by wifiMatched as matched * 2 >= (current + last) * ratio. With 4 current and 6 last
     * BSSIDs at 0.5, 3 matches are needed.
     */
    private static float wifiMatchRatio = 0.5f; // wifi match ratio, for 2 lists of wifi in comparison

    private LocationProvider provider;
    protected WifiState wifiState = new WifiState(this);
    protected CellState cellState = new CellState(this);

    protected ScanChangeDetector(LocationProvider loc) {
        provider = loc;
    }

    protected static void reset() {
    }

    protected static void setWifiDistanceThreshold(int dist) {
        wifiDistanceThreshold = dist;
    }

    protected static void setCellDistanceThreshold(int dist) {
        cellDistanceThreshold = dist;
    }

    /**
     * Evaluate whether to collect cell information given current location.
     *
     * @param current
     *            current location
     * @return true if cell change is significant and should be collected, or false otherwise
     */
    protected final boolean shouldCollectCell(Location current) {
        // Uses the entry at index 1 of the cell list, so fewer than two entries never collect.
        boolean c = false;
        CellInfo currentCell = null, lastCell;

        if (provider != null) {
            List<CellLocation> cells = provider.getCellLocations();

            if (cells != null && current != null) {
                String result = "cell.list.size: " + cells.size();

                if (cells.size() < 2) {
                    c = false; // no information about original cell
                } else {
                    currentCell = new CellInfo(cells.get(1));
                    if (cellState.lastLocation == null) {
                        // first time
                        c = true;
                    } else {
                        // check location distance first
                        c = current.distanceTo(cellState.lastLocation) > cellDistanceThreshold;
                        // check CellInfo equals or not again last time
                        if (!c) {
                            lastCell = cellState.lastCell;
                            // Any difference in radio type, country, network, area or cell id
                            // counts as a change when within the distance threshold.
                            c = !(currentCell.radioType == lastCell.radioType
                                    && currentCell.countryCode == lastCell.countryCode
                                    && currentCell.networkCode == lastCell.networkCode
                                    && currentCell.areaCode == lastCell.areaCode
                                    && currentCell.cellId == lastCell.cellId);
                        }

                        result = "collect cell?: " + c;
                    }
                }
                // Storing only on collection makes the next comparison against the last collected
                // cell, not the last seen one.
                if (c) {
                    cellState.lastCell = currentCell; // store
                }
            }
        }
        return c;
    }

    /**
     * Evaluate whether to collect wifi information given current location.
     *
     * @param current
     *            current location
     * @return true if wifi change is significant and should be collected, or false otherwise
     */
    protected final boolean shouldCollectWifi(Location current) {
        // Also decided from index 1 of the provider's scan list. An empty current scan does not
        // collect once a previous location exists.
        boolean c = false;
        List<List<ScanResult>> wifis = null;
        List<ScanResult> currentResults = null;
        List<BssidEntry> lastResults = null;
        if (provider != null) {
            wifis = provider.getWifiScans();

            if (wifis.size() < 2) {
                c = false; // no information about original wifi
            } else {
                currentResults = wifis.get(1);

                if (wifiState.lastLocation == null) {
                    // first time
                    c = true;
                } else if (currentResults == null || currentResults.size() <= 0) {
                    c = false;
                } else {
                    c = current.distanceTo(wifiState.lastLocation) > wifiDistanceThreshold;
                    if (!c) {
                        lastResults = wifiState.lastBssids;
                        c = !wifiMatched(currentResults, lastResults, wifiMatchRatio);
                    }
                }
            }

            // lastBssids is replaced with the current scan's BSSIDs only when collecting, so
            // matching is against the last collected scan.
            if (c) {
                wifiState.lastBssids.clear();
                for (int i = 0, m = currentResults.size(); i < m; i++) {
                    wifiState.lastBssids.add(new BssidEntry(currentResults.get(i).BSSID));
                }
            }
        }
        return c;
    }

    /**
     * Compares the current scan with the last collected BSSIDs. They match if twice the number of current BSSIDs found in the last
     * collection reaches the given ratio of both list sizes together.
     */
    private static boolean wifiMatched(List<ScanResult> currentResults, List<BssidEntry> lastResults, float ratio) {
        if (currentResults == null || lastResults == null) {
            return false;
        }
        int currentSize = currentResults.size();
        int lastSize = lastResults.size();
        float total = currentSize + lastSize;
        // Two empty lists match; exactly one empty list never does.
        if (currentSize == 0 && lastSize == 0) {
            return true;
        }
        if (currentSize == 0 || lastSize == 0) {
            return false;
        }
        int matched = 0;
        for (int i = 0; i < currentSize; i++) {
            String bssid = currentResults.get(i).BSSID;
            if (bssid != null) {
                for (int j = 0; j < lastSize; j++) {
                    if (bssid.equals(lastResults.get(j).bssid)) {
                        matched++;
                        // Each current BSSID counts at most once; null BSSIDs never count.
                        break;
                    }
                }
            }
        }
        return matched << 1 >= total * ratio;
    }

}
