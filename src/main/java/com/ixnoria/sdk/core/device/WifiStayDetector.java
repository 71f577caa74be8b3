package com.ixnoria.sdk.core.device;

import android.net.wifi.ScanResult;

import com.ixnoria.sdk.core.Config;
import com.ixnoria.sdk.core.ControllerFlags;
import com.ixnoria.sdk.core.PowerState;
import com.ixnoria.sdk.core.model.CircularBuffer;
import com.ixnoria.sdk.logging.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * [WiFi_stay]: Detect whether a device is in a stay based on WiFi scans.
 * <p/>
 * It updates enter_flag (enter_counter) and exit_flag (exit_counter) every time a new wifi scan arrives. These flags
 * are used to determine wifi-entrance and wifi-exit.
 * <p/>
 * By wifi-entrance and wifi-exit, we provide inputs to stay detection.
 * <p/>
 */
public final class WifiStayDetector {

    /**
     * The detector is driven once per scan through recordScan; the buffer, the enter and exit
     * counters and the similarity window all carry state from earlier calls.
     */
    static final String TAG = WifiStayDetector.class.getSimpleName();

    /**
     * Zero means no scan is recorded; clearLastScanResult puts it back to zero.
     */
    private long lastScanTimestamp = 0L;
    private List<ScanResult> lastScanResults = null;

    /**
     * Range 0..3. It rises by one per similar scan and drops to 0 on any dissimilar scan, so it
     * reaches 3 only after three similar scans in a row.
     */
    private int enterCount = 0;
    /**
     * Range 0..3. Starting at the cap means at least three more dissimilar than similar scans are
     * needed (3, 2, 1, 0) before checkExit can fire.
     */
    private int exitCount = 3;
    /**
     * Holds 0 or 1 for each of the last 10 non-empty scans, oldest first; updateSimilarCount
     * shifts it left by one slot per scan.
     */
    private int[] recentSimilarFlags = new int[10];

    /**
     * Holds the last 10 non-empty scans; slots not yet filled read as null and are skipped by
     * every loop over capacity().
     */
    private final CircularBuffer<WifiContext> scanBuffer =
            new CircularBuffer<WifiContext>(10);
    private final Set<String> stayBssids = new HashSet<>();

    public WifiStayDetector() {
        assert scanBuffer != null : "Circular buffer must not be null.";
        assert stayBssids != null : "WiFi stay BSSID set must not be null.";
    }

    /**
     * Returns the stored list itself, or null after clearLastScanResult.
     */
    public List<ScanResult> getLastScanResults() {
        return this.lastScanResults;
    }

    public long getLastScanTimestamp() {
        return this.lastScanTimestamp;
    }

    public int getLastScanCount() {
        return ((lastScanResults != null) ? this.lastScanResults.size() : 0);
    }

    /**
     * Updates the buffered WiFi scans.
     *
     * @param current  the latest WiFi scan context, may be empty
     * @param currentGpsState the current GPS state with respect to GPS battery optimization
     */
    public void recordScan(WifiContext current, PowerState currentGpsState) {

        if (null == currentGpsState) {
            throw new IllegalArgumentException("currentGpsState cannot be null.");
        }

        // Case 1: current scan is <Empty>
        // 1-1: if there exists non-empty recorded scan, EXIT should be true
        // 1-2: if all are <Empty>, do nothing
        if (null == current || current.getScanResults().isEmpty()) {
            // An empty scan never reaches the buffer and never moves the counters. It can only
            // raise wifiExit, and only when GPS is enabled in Config.
            if (Config.gpsEnabled) {
                if (containsNonEmptyScan(scanBuffer)) {
                    Logger.logInfo(TAG, "[wifi] current scan is empty, but buffer contains non-empty scan => " +
                            "Set WIFI_EXIT to true.");
                    ControllerFlags.wifiExit.set(true);
                } else {
                    Logger.logInfo(TAG, "[wifi] current scan is empty, and buffer doesn't contain " +
                            "non-empty scan => do nothing.");
                }
            }
            return;
        }

        // Case 2: current scan is <Non-empty>

        final long currentScanTime = current.getTime();
        final List<ScanResult> currentScanResult = current.getScanResults();

        assert !currentScanResult.isEmpty() : "currentScanResult must not be empty.";

        final int currentMaxRssi = WifiScanUtils.maxRssi(currentScanResult);
        // Index 0 is the strongest AP only if the list was already ordered with
        // WifiScanUtils.sortByRssi.
        final String currentMaxRssiBssid = currentScanResult.get(0).BSSID;

        int maxOfbufferedMaxRssi = Integer.MIN_VALUE;
        int maxRssiDiff = Integer.MIN_VALUE;
        int numCommonAp = 0;

        float minCosineScore = Float.MAX_VALUE;
        float sumCosineScore = 0f;
        int countCosineScore = 0;

        final int scanBufferSize = scanBuffer.capacity();

        // Loops over the full capacity, not the fill level, so empty slots must be skipped below.
        for (int i = 0; i < scanBufferSize; ++i) {

            final WifiContext bufferedInfo = scanBuffer.get(i);

            if (bufferedInfo == null) {
                Logger.logInfo(TAG, "[wifi] bufferedInfo=null, skip.");
                continue;
            }

            final List<ScanResult> bufferedScanResult = bufferedInfo.getScanResults();

            // A buffered scan with the same timestamp is taken as the current scan itself and left
            // out of the comparison.
            if (bufferedInfo.getTime() == currentScanTime) {
                Logger.logError(TAG, "[wifi] current and buffered timestamp is same, skip.");
                continue;
            }

            // update max rssi (the difference is currently not used)
            int bufferedMaxRssi = WifiScanUtils.maxRssi(bufferedScanResult);
            // Caps buffered maxima at -60, so maxOfbufferedMaxRssi is never above -60. For
            // example, a buffered maximum of -45 counts as -60, which still passes the -80 test in
            // updateAlarmFlag.
            if (bufferedMaxRssi > -60) {
                bufferedMaxRssi = -60;
            }

            maxOfbufferedMaxRssi = Math.max(maxOfbufferedMaxRssi, bufferedMaxRssi);
            maxRssiDiff = Math.max(maxRssiDiff, bufferedMaxRssi - currentMaxRssi);

            // update num of common AP (defined by max rssi)
            // checking whether (bssid) mac address ends with anyone in the scan list
            // at least one same AP is enough
            for (ScanResult scanResult : bufferedScanResult) {
                // endsWith also matches an identical BSSID. Each buffered scan adds at most one,
                // so numCommonAp ranges from 0 to 10.
                if (currentMaxRssiBssid.endsWith(scanResult.BSSID)) {
                    ++numCommonAp;
                    break;
                }
            }

            float score = WifiScanUtils.cosineSimilarity(bufferedScanResult, currentScanResult);

            minCosineScore = Math.min(minCosineScore, score);
            sumCosineScore += score;
            ++countCosineScore;
        }

        // With nothing to compare against (for example the first scan into an empty buffer), the
        // average defaults to 1.0, so that scan counts as similar and advances enterCount.
        float avgCosineScore = countCosineScore > 0 ? sumCosineScore / (float) countCosineScore : 1.0f;

        // turn the alarm flag off when GPS is off and there is a strong buffered wifi signal
        updateAlarmFlag(scanBufferSize, maxOfbufferedMaxRssi, currentGpsState);

        boolean similarScans = (avgCosineScore > 0.6f);
        boolean isStrongSignal = isStrongSignal(currentMaxRssi);
        boolean hasEnoughSimAps = isEnoughCommonBssids(numCommonAp);

        updateEnterCount(similarScans);
        updateExitCount(similarScans);
        Logger.logInfo(TAG, String.format("[wifi] (after updateEnterCount/updateExitCount) countEnter=%d, " +
                "countExit=%d", enterCount, exitCount));

        int numSimilar = updateSimilarCount(similarScans);
        Logger.logInfo(TAG, String.format("[wifi] (update) avgSimScore: %f, #similarScans: %d", avgCosineScore,
                numSimilar));

        // checkExit runs first so it sees exitCount before checkEnter can reset it to 3. It also
        // sees enterCount before checkEnter is called, and an exit zeroes enterCount, which keeps
        // the entrance flag off for the same scan.
        checkExit(exitCount, currentGpsState, isStrongSignal, hasEnoughSimAps);
        checkEnter(enterCount, currentGpsState);
        Logger.logInfo(TAG, String.format("[wifi] (after checkEnter/checkExit) countEnter=%d, countExit=%d",
                enterCount, exitCount));

        // The current scan is added only after the comparisons, so it is compared only with
        // earlier scans.
        updateWithScan(current);
    }

    /**
     * Update / clean the flag which used to control alarm logic.
     *
     * <p>alarm logic will be stop when: currently GPS is off,
     * and wifi has strong signal (-80).</p>
     *
     * @param scanBufferSize scan buffers real size.
     * @param maxBufferedRssi max rssi in buffer.
     * @param currentGpsState current GPS state.
     *
     */
    private void updateAlarmFlag(final int scanBufferSize,
            final int maxBufferedRssi,
            final PowerState currentGpsState) {

        // scanBufferSize is the buffer capacity, so this test does not show whether any scan is
        // buffered. With an empty buffer, maxBufferedRssi stays at Integer.MIN_VALUE and fails the
        // -80 test.
        if (scanBufferSize > 0 && maxBufferedRssi > -80 &&
                currentGpsState==PowerState.OFF) {

            ControllerFlags.recordSample(false);

            Logger.logInfo(TAG, "[wifi] updateSetAlarmOnFlag to false.");

        } else {

            Logger.logInfo(TAG, "[wifi] no changes to updateSetAlarmOnFlag.");
        }
    }

    /**
     * Returns true if the circular buffer contains at least one non-empty scan result list.
     *
     * @param circularBuffer             a buffer of {@link WifiContext}
     * @return true if the buffer contains at least one non-empty scan result list
     */
    private boolean containsNonEmptyScan(CircularBuffer<WifiContext> circularBuffer) {

        if (null != circularBuffer) {
            for (int i = 0; i < circularBuffer.capacity(); i++) {
                WifiContext c = circularBuffer.get(i);
                if (null != c && !c.getScanResults().isEmpty()) {
                    Logger.logInfo(TAG, "[wifi] [containsNonEmptyScanResultList] contains non-empty scan.");
                    return true;
                }
            }

            Logger.logInfo(TAG, "[wifi] [containsNonEmptyScanResultList] contains no non-empty scan.");
            return false;
        } else {
            Logger.logInfo(TAG, "[wifi] [containsNonEmptyScanResultList] buffer is null, return false.");
            return false;
        }
    }

    private void updateWithScan(WifiContext scanList) {
        scanBuffer.add(scanList);
        lastScanResults = scanList.getScanResults();
        lastScanTimestamp = scanList.getTime();
    }

    private int updateSimilarCount(boolean similarScans) {
        int count = 0;
        // Shifts every flag one slot toward index 0, dropping the oldest, and sums the survivors.
        // The result is in 0..10.
        for (int i = 0; i < recentSimilarFlags.length - 1; ++i) {
            recentSimilarFlags[i] = recentSimilarFlags[i + 1];
            count += recentSimilarFlags[i];
        }
        recentSimilarFlags[recentSimilarFlags.length - 1] = similarScans ? 1 : 0;
        count += recentSimilarFlags[recentSimilarFlags.length - 1];
        return count;
    }

    private boolean isStrongSignal(int maxRssi) {
        return maxRssi > -70;
    }

    private boolean isEnoughCommonBssids(int numSimAps) {
        // Means the current strongest AP was seen in at least 3 of the buffered scans.
        return numSimAps >= 3;
    }

    private void updateEnterCount(boolean similarScans) {
        if (similarScans) {
            incrementEnterCount();
        } else {
            resetEnterCount();
        }
    }

    private void updateExitCount(boolean similarScans) {
        if (similarScans) {
            incrementExitCount();
        } else {
            decrementExitCount();
        }
    }

    private void incrementEnterCount() {
        enterCount = Math.min(enterCount + 1, 3);
    }

    private void incrementExitCount() {
        exitCount = Math.min(exitCount + 1, 3);
    }

    private void resetEnterCount() {
        enterCount = 0;
    }

    private void decrementExitCount() {
        exitCount = Math.max(exitCount - 1, 0);
    }

    private void checkEnter(int numCountEnter, PowerState gpsState) {
        // Entrance is signalled only while GPS is WAKEUP, ON or ON2. The flag is rewritten on
        // every non-empty scan, so it reflects only the latest one.
        if (numCountEnter == 3 && (gpsState == PowerState.WAKEUP || gpsState == PowerState.ON || gpsState == PowerState.ON2)) {
            ControllerFlags.wifiEntrance.set(true);

            // reset exit counter because we have seen a wifi enter.
            // do not need an extra wifi exit after to set gps OFF.
            exitCount = 3;

        } else {
            ControllerFlags.wifiEntrance.set(false);
        }
        Logger.logInfo(TAG, String.format("[wifi] (checkEnter) count=%d gps=%s => WIFI_ENTRANCE=%b",
                numCountEnter, gpsState.name(), ControllerFlags.wifiEntrance.get()));
    }

    /**
     * Sets wifi exit flags if criteria met.
     *
     * @param numCountExit exit count
     * @param currentGpsState current GPS state with respect to GPS battery optimization
     * @param isStrongSignal whether current scan has a strong signal
     * @param hasEnoughSimAps whether current scan has enough common APs with recent scans
     */
    private void checkExit(int numCountExit, PowerState currentGpsState, boolean isStrongSignal, boolean
            hasEnoughSimAps) {
        // Exit requires the counter to be at 0, GPS to be OFF, and the current scan to be neither
        // strong (above -70) nor sharing its strongest AP with at least 3 buffered scans.
        if ((numCountExit == 0) && (currentGpsState == PowerState.OFF) && !(isStrongSignal || hasEnoughSimAps)) {
            ControllerFlags.wifiExit.set(true);
            enterCount = 0;
        } else {
            ControllerFlags.wifiExit.set(false);
        }
        Logger.logInfo(TAG, String.format("[wifi] (checkExit) count=%d gps=%s strong=%b stable=%b => WIFI_EXIT=%b",
                numCountExit, currentGpsState.name(), isStrongSignal, hasEnoughSimAps, ControllerFlags.wifiExit.get()));
    }

    public boolean isEntered() {
        // True while the counter sits at its cap of 3, whatever the GPS state.
        return 3 == enterCount;
    }

    public void clearLastScanResult() {
        Logger.logInfo(TAG, "[wifi] clearLastScanResult");
        this.lastScanResults = null;
        this.lastScanTimestamp = 0;
    }

    /**
     * Only scans are cleared; the enter and exit counters and the similarity window keep their
     * values.
     */
    public void clearBufferedScans() {
        Logger.logInfo(TAG, "[wifi] clearAllBufferedRecentWifiScans.");
        scanBuffer.clear();
        clearLastScanResult();
    }

    /**
     * Updates current WiFi snapshot. (i.e., set of BSSIDs being used.)
     *
     * @param durationInMs the duration in milli-seconds before current time for which the WiFi is snapshotted.
     */
    public void updateStayBssids(long durationInMs) {
        // Replaces the snapshot rather than adding to it.
        stayBssids.clear();
        stayBssids.addAll(WifiScanUtils.getBssidsWithin(scanBuffer, durationInMs));
        logBssids("[wifi] snapshot bssids: ", stayBssids);
    }

    private void logBssids(String header, Set<String> bssidList) {
        StringBuilder builder = new StringBuilder();
        builder.append(header);
        for (String bssid : bssidList) {
            builder.append(bssid).append(",");
        }
        Logger.logInfo(TAG, builder.toString());
    }

    /**
     * Returns true if the input Wi-Fi scans have no common BSSID.
     *
     * @param scanResultList list of current Wi-Fi scan result
     */
    public boolean hasNoCommonBssid(List<ScanResult> scanResultList) {
        Set<String> currentBssidSet = WifiScanUtils.getBssidSet(scanResultList);
        Logger.logInfo(TAG, String.format("[wifi] check #common BSSID (#WifiStayBssidSet=%d, #currentBssidSet=%d)",
                stayBssids.size(), currentBssidSet.size()));
        // An empty stay set or an empty current scan reports a common BSSID (false). True comes
        // only from two non-empty, disjoint sets.
        if (!stayBssids.isEmpty() && !currentBssidSet.isEmpty()) {
            Set<String> intersection = new HashSet<>(stayBssids);
            intersection.retainAll(currentBssidSet);
            Logger.logInfo(TAG, String
                    .format("[wifi] #intersection=%d", intersection.size()));
            if (intersection.isEmpty()) {
                Logger.logInfo(TAG, String.format("[wifi] has no common BSSID"));
                return true;
            }
        }

        Logger.logInfo(TAG, String.format("[wifi] has common BSSID"));
        return false;
    }

    public void clearStayBssids() {
        Logger.logInfo(TAG, "[wifi] clearWifiStayBssidSet.");
        stayBssids.clear();
    }
}
