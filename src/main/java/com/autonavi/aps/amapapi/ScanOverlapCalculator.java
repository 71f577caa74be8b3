/*
 * Turns exactly three scan samples into a map of metrics keyed by MenuFragment.OverlapMetric. The
 * Wi-Fi BSSID sets of the samples are compared in pairs (0 with 2, 1 with 2) for
 * shared-access-point ratios and counts. The locations recorded with the samples are compared for
 * capped distances. A metric that cannot be computed is left out of the map rather than stored as
 * null, so callers must expect missing keys.
 */
package com.autonavi.aps.amapapi;

import android.net.wifi.ScanResult;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 负责根据三次扫描结果计算各种 overlap 指标。
 */
public final class ScanOverlapCalculator {

    /**
     * Returns null unless there are exactly three samples. Otherwise the overlap metrics go in
     * first, then Wi-Fi location distances for all three pairs, and a cell-location distance only
     * between samples 0 and 2.
     */
    public static Map<MenuFragment.OverlapMetric, Double> buildMetrics(List<NearDetailFragment.ScanSample> samples) {
        if (samples.size() != 3) return null;
        Map<MenuFragment.OverlapMetric, Double> metrics = new HashMap<>();
        computeOverlapMetrics(samples, metrics);
        Double d01 = computeDistance(samples.get(0), samples.get(1), false);
        putIfNotNull(metrics, MenuFragment.OverlapMetric.WIFI_LOC_DIST_0_1, d01);
        Double d02 = computeDistance(samples.get(0), samples.get(2), false);
        putIfNotNull(metrics, MenuFragment.OverlapMetric.WIFI_LOC_DIST_0_2, d02);
        Double d12 = computeDistance(samples.get(1), samples.get(2), false);
        putIfNotNull(metrics, MenuFragment.OverlapMetric.WIFI_LOC_DIST_1_2, d12);
        Double cellDist02 = computeDistance(samples.get(0), samples.get(2), true);
        putIfNotNull(metrics, MenuFragment.OverlapMetric.CELL_LOC_DIST_0_2, cellDist02);
        return metrics;
    }

    /**
     * Writes the 0–2 ratio and count, a minimum-radius entry and the 1–2 ratio into the caller's
     * map. The count is stored even when it is zero.
     */
    private static void computeOverlapMetrics(List<NearDetailFragment.ScanSample> samples,
                                              Map<MenuFragment.OverlapMetric, Double> metrics) {
        Set<String> scan0 = collectBssids(samples.get(0).getScans());
        Set<String> scan1 = collectBssids(samples.get(1).getScans());
        Set<String> scan2 = collectBssids(samples.get(2).getScans());

        Set<String> overlap02 = intersectBssids(scan0, scan2);
        Double ratio02 = computeOverlapRatio(scan0, scan2, overlap02);
        putIfNotNull(metrics, MenuFragment.OverlapMetric.SCAN_OVERLAP_RATIO_0_2, ratio02);
        metrics.put(MenuFragment.OverlapMetric.SCAN_OVERLAP_COUNT_0_2, (double) overlap02.size());

        // 0.0 means no radius found yet
        double minRadius = 0.0;
        for (String bssid : overlap02) {
            WifiScanner.refresh();
            AmapLoc loc = null;
            if (LocationUtils.isValid(loc)) {
                float acc = loc.getAccuracy();
                if (minRadius == 0.0 || acc < minRadius) {
                    minRadius = acc;
                }
            }
        }
        // Stores the smallest accuracy seen, or 50 when none was recorded, so this key is always
        // present.
        putIfNotNull(metrics, MenuFragment.OverlapMetric.SCAN_OVERLAP_MIN_RADIUS_0_2,
                minRadius == 0.0 ? 50d : minRadius);

        Set<String> overlap12 = intersectBssids(scan1, scan2);
        Double ratio12 = computeOverlapRatio(scan1, scan2, overlap12);
        putIfNotNull(metrics, MenuFragment.OverlapMetric.SCAN_OVERLAP_RATIO_1_2, ratio12);
    }

    /**
     * Keeps only results that LocationUtils.isValid accepts, and a repeated BSSID collapses into
     * one set entry.
     */
    private static Set<String> collectBssids(List<ScanResult> raw) {
        Set<String> bssids = new HashSet<>();
        for (ScanResult sr : raw) {
            if (LocationUtils.isValid(sr)) {
                bssids.add(sr.BSSID);
            }
        }
        return bssids;
    }

    private static Set<String> intersectBssids(Set<String> left, Set<String> right) {
        // Copies left before retainAll so neither input set is modified.
        Set<String> inter = new HashSet<>(left);
        inter.retainAll(right);
        return inter;
    }

    private static Double computeOverlapRatio(Set<String> left, Set<String> right, Set<String> intersection) {
        // This is the union size. For example, 4 and 5 BSSIDs that share 3 give 4 + 5 − 3 = 6, so
        // the ratio is 3 / 6 = 0.5. When both sets are empty it returns null instead of dividing
        // by zero.
        int min = left.size() + right.size() - intersection.size();
        if (min == 0) return null;
        return (double) intersection.size() / (double) min;
    }

    /**
     * Returns null unless both samples yield a valid location. The distance is truncated by the
     * int cast and then capped at 1000 for Wi-Fi or 5000 for cell, so 1234.7 becomes 1234 and then
     * 1000.
     */
    private static Double computeDistance(NearDetailFragment.ScanSample s1,
                                          NearDetailFragment.ScanSample s2,
                                          boolean useMcell) {
        AmapLoc a = getLocation(s1, useMcell);
        AmapLoc b = getLocation(s2, useMcell);
        if (LocationUtils.isValid(a) && LocationUtils.isValid(b)) {
            return Math.min(
                    (double) (int) LocationUtils.calculateDistance(
                            new double[]{a.getLat(), a.getLon(), b.getLat(), b.getLon()}
                    ),
                    useMcell ? 5000 : 1000
            );
        }
        return null;
    }

    /**
     * With useMcell set, returns the cell-based location held by the sample's location. It returns
     * null when the sample's own location is not valid.
     */
    private static AmapLoc getLocation(NearDetailFragment.ScanSample sample, boolean useMcell) {
        AmapLoc loc = sample.getLocation();
        if (LocationUtils.isValid(loc)) {
            return useMcell ? loc.getMcellLoc() : loc;
        }
        return null;
    }

    private static void putIfNotNull(Map<MenuFragment.OverlapMetric, Double> metrics,
                                     MenuFragment.OverlapMetric metric,
                                     Double value) {
        if (value != null) {
            metrics.put(metric, value);
        }
    }
}
