package com.ixnoria.sdk.core.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixnoria.sdk.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the {@code WifiManager} for Wi-Fi scans. Scan results are received through a registered
 * broadcast receiver.
 */
public final class WifiScanner2 {

    /**
     * TAG for logging.
     */
    static final String TAG = WifiScanner2.class.getSimpleName();

    /**
     * Holds the first scanner created. Its Context and receiver registration serve all later
     * callers.
     */
    private static WifiScanner2 instance = null;

    /**
     * SDK's {@code WifiManager}.
     */
    private final WifiManager wifiManager;

    private long lastScanTime;

    /**
     * Wifi scan receiver.
     */
    private final ScanReceiver scanReceiver;

    /**
     * Application {@code Context}.
     */
    private final Context context;

    public static WifiScanner2 getInstance(Context context) {
        if(null == context) {
            throw new IllegalArgumentException("context cannot be null.");
        }
        // The context passed on later calls is ignored once the instance exists.
        if(null == instance) {
            instance = new WifiScanner2(context);
        }
        return instance;
    }

    private WifiScanner2(Context context) {
        // guarded in factory method
        this.context = context;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        scanReceiver = new ScanReceiver();

        assert this.context != null : "context must not be null";
        assert null != wifiManager : "WifiManager must not be null.";
        assert null != scanReceiver : "ScanReceiver must not be null.";

        // Registration happens once per process, because the constructor runs only for the first
        // getInstance call.
        registerScanReceiver();
    }

    /**
     * Registers for {@link android.net.wifi.WifiManager#SCAN_RESULTS_AVAILABLE_ACTION}.
     */
    private void registerScanReceiver() {
        IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        context.registerReceiver(scanReceiver, intentFilter);
    }

    /**
     * Returns whether Wi-Fi is enabled.
     *
     * @return whether Wi-Fi is enabled
     */
    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * Creates a new {@code WifiLock} using this {@code WifiScanner}'s {@code WifiManager}.
     *
     * @param lockType type of lock (e.g {@link android.net.wifi.WifiManager#WIFI_MODE_FULL}).
     * @param tag tag for the lock
     * @return a new {@code WifiLock}.
     */
    public WifiManager.WifiLock createWifiLock(int lockType, String tag) {
        return wifiManager.createWifiLock(lockType, tag);
    }

    /**
     * Returns a list of {@code ScanResult}.
     *
     * @return list of Wi-Fi scan result
     */
    public List<ScanResult> getScanResults() {
        List<ScanResult> results = wifiManager.getScanResults();
        // Callers can rely on a non-null list, possibly empty.
        if (null == results) {
            results = new ArrayList<ScanResult>();
        }
        return results;
    }

    /**
     * Returns the connection info of the current Wi-Fi network.
     */
    public WifiInfo getConnectionInfo() {
        return wifiManager.getConnectionInfo();
    }

    /**
     * Activates a scan for nearby Wi-Fi APs, i.e., an active scan. Under certain circumstances,
     * scanning might not be performed immediately.
     *
     * @param isForcedAction a forced scan will scan regardless of the last scan time; a non-forced
     *                       scan will be performed only if the last scan was at least 30 seconds ago
     */
    public void startScan(boolean isForcedAction) {
        // lastScanTime starts at 0 and is set only when results arrive, so the 30-second throttle
        // counts from the last result received, not the last request. The first unforced call
        // always scans. abs() keeps a backward clock change from blocking scans.
        long timeSinceLastScan = Math.abs(System.currentTimeMillis() - lastScanTime);
        if (isForcedAction || (timeSinceLastScan >= 30000L)) {
            Logger.logInfo(TAG, "[wifi_scan] (request) scan.");
            wifiManager.startScan();
        } else {
            Logger.logInfo(TAG, String.format(
                    "[wifi_scan] (request) received last scan less than %d milliseconds ago, abort " + "scan.",
                    timeSinceLastScan));
        }
    }

    /**
     * WiFi scan results receiver.
     */
    private class ScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any scan-results broadcast updates this time, including results from scans this
            // class did not request.
            lastScanTime = System.currentTimeMillis();
            Logger.logInfo(TAG, "[wifi_scan] (received_scan) scan, intent:" + intent.toString());
            List<ScanResult> currentScanResultList = getScanResults();

            // Sorting in place puts the strongest AP at index 0, which the log below reads.
            WifiScanUtils.sortByRssi(currentScanResultList);

            if (!currentScanResultList.isEmpty()) {
                Logger.logInfo(TAG, String.format("[wifi_scan] ( new) ssid=%s level=%d",
                        currentScanResultList.get(0).SSID, currentScanResultList.get(0).level));
            } else {
                Logger.logInfo(TAG, String.format("[wifi_scan] ( new) is empty"));
            }
        }
    }
}
