package com.ixnoria.sdk.core.device;

import android.net.wifi.ScanResult;

import com.ixnoria.sdk.core.model.CircularBuffer;
import com.ixnoria.sdk.logging.Logger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Utilities regarding Wi-Fi scan management.
 *
 **/
public class WifiScanUtils {

    /**
     * TAG for logging.
     */
    static final String TAG = WifiScanUtils.class.getSimpleName();


    /**
     * Converts {@code str} to UTF8.
     *
     * @param str string to convert
     * @return UTF8 version of {@code str}
     */
    public static String toUtf8(String str) {
        String utfString = "non-utf8";

        try {
            // The UTF-8 bytes are decoded again with the platform default charset. If the encoding
            // is unsupported, "non-utf8" is returned. A null str is not handled.
            utfString = new String(str.getBytes("UTF8"));
        } catch (UnsupportedEncodingException e) {
        }
        return utfString;
    }

    /**
     * Filters Wi-Fi APs that are locally administered from a given scan result list.
     *
     * @param scanResultList scan result list that will be applied the filter
     * @return a new {@code ArrayList} of filtered Wi-Fi APs
     * @throws java.lang.IllegalArgumentException if {@code scanResultList} is null
     */
    public static List<ScanResult> filterLocallyAdministered(List<ScanResult> scanResultList) {

        if (null == scanResultList) {
            throw new IllegalArgumentException("scanResultList cannot be null.");
        }

        List<ScanResult> filteredList = new ArrayList<ScanResult>();

        for (ScanResult scanResult : scanResultList) {
            if (!isLocallyAdministered(scanResult.BSSID)) {
                filteredList.add(scanResult);
            }
        }

        Logger
                .logInfo(TAG, String.format("[wifi] (filter locally administered AP) #before=%d, #after=%d",
                        scanResultList.size(), filteredList.size()));
        return filteredList;
    }

    /**
     * Returns true if a given AP is a locally administered AP. The input AP is identified by
     * First Octet defined in IEEE.
     *
     * @param bssid BSSID of an AP
     * @return true if the AP is locally administered
     */
    public static boolean isLocallyAdministered(String bssid) {
        if (bssid == null) {
            return false;
        }

        // Precondition: bssid must start with two hex digits, or substring or decode throws.
        String eui = bssid.substring(0, 2);
        Integer i = Integer.decode("0x" + eui);
        // Tests bit 0x2 of the first octet. For example, "02:…" gives 0x02 and returns true, while
        // "00:…" gives 0x00 and returns false.
        if ((i & 0x2) == 0x2) {
            return true;
        }
        return false;
    }

    /**
     * Converts a {@code ScanResult} to {@code JSONArray}
     *
     * @param wifiScan {@code ScanResult} to be converted
     * @return a {@code JSONArray} representing the {@code wifiScan}
     */
    public static JSONArray toJsonArray(ScanResult wifiScan) {
        JSONArray apinfo = new JSONArray();
        if (wifiScan != null) {
            apinfo.put(wifiScan.BSSID);
            apinfo.put(toUtf8(wifiScan.SSID));
            apinfo.put(wifiScan.level);
        }

        return apinfo;
    }


    /**
     * Converts a {@code ScanResult} list to {@code JSONArray}.
     *
     * @param originalScanList list of {@link android.net.wifi.ScanResult}
     * @param limitNumAp       the size of the JSON array, throws away excess AP's
     * @param limitStringSize  the {@code JSONArray.toString().length()} for which we will (approximately)
     * truncate the scan list, throws away excess chars
     * @return a JSON array
     * @throws JSONException if the toJsonArray trips up
     */
    public static JSONArray toJsonArrayLimited(List<ScanResult> originalScanList, int limitNumAp, int limitStringSize)
            throws JSONException {

        JSONArray originalWifiJa = new JSONArray();
        if (null != originalScanList) {

            int jsonStringSize = 0;
            int index = 0;

            for (ScanResult sr : originalScanList) {

                JSONArray tmpJa = toJsonArray(sr);
                // Counts only each entry's own text, not commas or outer brackets, so the limit is
                // approximate.
                jsonStringSize += tmpJa.toString().length();

                // The entry that reaches the limit is dropped, so the output stays under
                // limitStringSize. A limit of 0 or less yields an empty array.
                if (jsonStringSize >= limitStringSize) {
                    Logger.logInfo(TAG, String.format("[wifi] (toJsonArray) cut by char count. (countChar=%d)",
                            jsonStringSize));
                    break;
                }

                originalWifiJa.put(tmpJa);

                ++index;
                // Checked after adding, so a limitNumAp of 0 or less still keeps one AP.
                if (index >= limitNumAp) {
                    Logger.logInfo(TAG, String.format("[wifi] (toJsonArray) cut by num AP. (countAp=%d)", index));
                    break;
                }
            }
        }
        return originalWifiJa;
    }

    /**
     * Returns a set of BSSIDs in the scan result.
     *
     * @param scanResultList list of {@code ScanResult}
     * @return the set of BSSIDs in the scan result
     */
    public static Set<String> getBssidSet(List<ScanResult> scanResultList) {
        Set<String> bssidSet = new HashSet<String>();
        if (scanResultList != null) {
            for (ScanResult awifiap : scanResultList) {
                bssidSet.add(awifiap.BSSID);
            }
        }
        return bssidSet;
    }

    /**
     * Get the list of BSSIDs, which are recorded within the specified time range.
     *
     * @param scanList the wifi scan list record
     * @param durationMs the time limit by milliseconds
     * @return the BSSIDs got within the time range.
     */
    public static Set<String> getBssidsWithin(CircularBuffer<WifiContext> scanList,
            long durationMs) {

        Set<String> recentAps = new HashSet<>();

        if (scanList == null || scanList.isEmpty()) {
            return recentAps;
        }

        long now = System.currentTimeMillis();

        for (int i = 0; i < scanList.capacity(); i++) {
            WifiContext c = scanList.get(i);
            if (c == null) {
                continue;
            }
            long earlyTime = c.getTime();
            // Scans stamped in the future are skipped. The window is inclusive: with now 100000
            // and durationMs 30000, a scan at 70000 counts.
            if (earlyTime > now) {
                continue;
            }
            if (now - earlyTime <= durationMs) {
                recentAps.addAll(getBssidSet(c.getScanResults()));
            }
        }

        return recentAps;
    }

    /**
     * Returns the max rssi from the list of {@code ScanResult}.
     *
     * @param scanResultList list of {@link android.net.wifi.ScanResult}
     * @return integer representing RSSI
     * @throws java.lang.IllegalArgumentException if argument is null or empty
     */
    public static int maxRssi(List<ScanResult> scanResultList) {

        if (null == scanResultList || scanResultList.isEmpty()) {
            throw new IllegalArgumentException("scanResultList cannot be null or empty.");
        }

        int maxRssi = Integer.MIN_VALUE;
        for (ScanResult scanResult : scanResultList) {
            // Starting from Integer.MIN_VALUE is safe because the list was checked non-empty.
            maxRssi = Math.max(maxRssi, scanResult.level);
        }

        return maxRssi;
    }

    /**
     * Sorts a list of Wi-Fi scan result by RSSI, descending.
     *
     * @param scanResultList list of Wi-Fi scan result to be sorted
     * @throws java.lang.IllegalArgumentException if the argument is null
     */
    public static void sortByRssi(List<ScanResult> scanResultList) {

        if (null == scanResultList) {
            throw new IllegalArgumentException("scanResultList cannot be null.");
        }

        Collections.sort(scanResultList, new RssiComparator());
    }

    /**
     * Calculates the cosine similarity score between two list of wifi scan results.
     * <p/>
     * <p> In case any of the scans is null, an invalid value of {@code Float.MAX_VALUE}
     * is returned. </p>
     *
     * <p> In case any of the scan norm is 0, an invalid value of {@code Float.MAX_VALUE}
     * is returned. </p>
     *
     * @param scanResultList1 list of Wi-Fi scan result 1
     * @param scanResultList2 list of Wi-Fi scan result 2
     * @return cosine similarity score of input result, if one of norm is 0, return {@code Float.MAX_VALUE}
     */
    public static float cosineSimilarity(List<ScanResult> scanResultList1, List<ScanResult> scanResultList2) {

        final float invalidCosineScore = Float.MAX_VALUE;

        if (null == scanResultList1 || null == scanResultList2) {
            Logger.logInfo(TAG, "[wifi] [consine] input is null, return Float.MAX_VALUE.");
            return invalidCosineScore;
        }

        HashSet<String> macIndex = new HashSet<>();
        // The two maps share one BSSID index, so the dot product below walks the union of both
        // scans.
        HashMap<String, ScanResult> apIndex1 = new HashMap<>();
        HashMap<String, ScanResult> apIndex2 = new HashMap<>();

        float normScan1 = accumulateVector(scanResultList1, macIndex, apIndex1);
        float normScan2 = accumulateVector(scanResultList2, macIndex, apIndex2);

        // A zero norm needs every level at 0 (or an empty list), which would give a division by
        // zero below.
        if (normScan1 == 0 || normScan2 == 0) {
            Logger.logInfo(TAG, "0 vector");
            return invalidCosineScore;
        }

        float multi = 0;

        for (String mac : macIndex) {
            ScanResult sr1 = apIndex1.get(mac);
            ScanResult sr2 = apIndex2.get(mac);
            if (sr1 != null && sr2 != null) {
                // Only APs in both scans add to the product. With {A:-50} and {A:-50, B:-50}: 2500
                // / 50 / 70.71 ≈ 0.707. Same-signed levels keep the score in 0..1.
                multi += sr1.level * sr2.level;
            }
        }

        return multi / normScan1 / normScan2;
    }

    /**
     * Accumulates Wi-Fi AP vector from input Wi-Fi scan result, and returns the L2 norm of the vector.
     *
     * @param scanResultList   list of Wi-Fi scan result to be accmulated
     * @param bssidIndex       bssid index, if {@code null}, new index will be created
     * @param apIndexToRssiMap index of AP to Wi-Fi scan result, {@code null} if not necessary
     * @return L2 norm of input Wi-Fi AP vector
     */
    public static float accumulateVector(List<ScanResult> scanResultList, HashSet<String> bssidIndex,
            HashMap<String, ScanResult> apIndexToRssiMap) {
        // A null argument is replaced by a local object, so the caller gets only the norm back.
        if (bssidIndex == null) {
            bssidIndex = new HashSet<String>();
        }

        if (apIndexToRssiMap == null) {
            apIndexToRssiMap = new HashMap<String, ScanResult>();
        }

        double sum = 0;
        for (ScanResult scanResult : scanResultList) {
            String bssid = scanResult.BSSID;
            bssidIndex.add(bssid);
            // A repeated BSSID keeps its last result in the map, but every occurrence adds to the
            // norm.
            apIndexToRssiMap.put(bssid, scanResult);
            sum += scanResult.level * scanResult.level;
        }
        float result = (float) Math.sqrt(sum);
        if (result == 0.0f) {
            Logger.logInfo(TAG, "vector normal is 0");
        }
        return result;
    }

    /**
     * Comparator for comparing {@link android.net.wifi.ScanResult} based on rssi values. The
     * ordering is descending based on rssi.
     */
    private static class RssiComparator implements Comparator<ScanResult> {

        @Override
        public int compare(ScanResult s1, ScanResult s2) {
            return compareRssi(s1, s2);
        }

        /**
         * Compares {@code first} and {@code second} based on RSSI.
         *
         * @param first  a Wi-Fi scan result
         * @param second a Wi-Fi scan result
         * @return {@code second.level - first.level}, so that stronger signals sort first
         */
        public int compareRssi(ScanResult first, ScanResult second) {
            // For example, first -70 and second -40 give 30, so -40 sorts ahead. Subtraction stays
            // within int range for RSSI levels in dBm.
            return second.level - first.level;
        }
    }
}
