package com.ixnoria.sdk.core.device;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixnoria.sdk.core.Config;
import com.ixnoria.sdk.core.ControllerFlags;
import com.ixnoria.sdk.core.PowerState;
import com.ixnoria.sdk.device.state.WifiState;
import com.ixnoria.sdk.logging.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps track of wifi scan results and the connected access point, and
 * maintains the wifi related controller flags.
 */
public final class WifiScanner {

  static final String TAG = WifiScanner.class.getSimpleName();

  private static WifiScanner instance = null;

  /** ApplicationContext. */
  private final Context context;

  /** Wifi manager wrapper. Must not be null. */
  private final WifiScanner2 wifiController;

  /** Full lock for wifi radio. Must not be null. */
  private final WifiManager.WifiLock wifiLock;

  /** Stay manager. Must not be null. */
  private final WifiStayDetector stayManager;

  /**
   * True: Locked, False: Unlocked.
   */
  private boolean locked;

  /**
   * Creates an instance with singleton pattern.
   *
   * @param context
   *          ApplicationContext is supposed to be used here.
   *
   * @return an instance.
   */
  public static WifiScanner getInstance(final Context context) {
    // The check runs on every call, even when the instance already exists.
    if (context == null) {
      throw new IllegalArgumentException("context cannot be null.");
    }
    if (instance == null) {
      instance = new WifiScanner(context);
    }
    return instance;
  }

  /**
   * Private constructor. Create an instance with given parameters.
   *
   * @param context
   *          ApplicationContext is supposed to be used here.
   */
  private WifiScanner(final Context context) {
    assert context != null : "context must not be null";
    this.context = context;
    wifiController = WifiScanner2.getInstance(this.context);
    wifiLock = wifiController.createWifiLock(WifiManager.WIFI_MODE_FULL, "Cobra");
    stayManager = new WifiStayDetector();
    assert wifiController != null : "WifiManager must not be null.";
    assert wifiLock != null : "WifiFullLock must not be null.";
    assert stayManager != null : "WifiStayManager must not be null.";

    locked = false;
    // Needs locked set to false first. Here it only logs "already released".
    releaseLock();
  }

  /**
   * Release full lock if locked, otherwise no effect.
   */
  public void releaseLock() {
    if (locked) {
      locked = false;
      wifiLock.release();
      Logger.logInfo(TAG, "[wifi] [releaseFullLock] succeeded.");
    }
    else {
      Logger.logInfo(TAG, "[wifi] [releaseFullLock] failed, already released.");
    }
  }

  /**
   * Get current scanned wifi data information as JSON.
   * @throws JSONException 
   */
  public String toJson(JSONObject inJsonArray) throws JSONException {
	// The caller's object is modified in place. "time" is in seconds: for example, 12,345 ms
	// becomes 12.
	JSONObject outJsonArray = (inJsonArray == null) ? new JSONObject() : inJsonArray;

    final long time = (long) (stayManager.getLastScanTimestamp() / 1000);
    final int count = stayManager.getLastScanCount();
    final List<ScanResult> lastScanResults = stayManager.getLastScanResults();
    final JSONArray scanJsonArray = WifiScanUtils.toJsonArrayLimited(
      lastScanResults,
      10, 460);
    final JSONArray connectedApJsonArray =
      buildConnectedArray(wifiController.getConnectionInfo());
    outJsonArray.put("time", time);
    outJsonArray.put("cwifi", connectedApJsonArray);
    outJsonArray.put("count", count);
    outJsonArray.put("scan", scanJsonArray);
    return outJsonArray.toString();
  }

  /**
   * Updates WifiContext information (cache, flags, etc.).
   *
   * It updates the wifi flags, takes a snapshot of the current scan results
   * and either hands it to the stay manager, triggers a new scan, or clears
   * the last scan result.
   * 
   * @param powerState current GPS power state
   */
  public void updateWifiContext(PowerState powerState) {
    // Holds the radio state and sets WIFI_DISABLED from it.
    final boolean isEnabled = wifiController.isWifiEnabled();
    final boolean isAlwaysScan = WifiState.isScanAlwaysAvailable(context);
      
    setWifiDisabledFlag(isEnabled);

    // retrieve a snapshot of current wifi and add it into our collection
    final WifiContext context = getWifiContext();

    if (context == null) {
      Logger.logInfo(TAG, "[wifi] [updateWifiContext] WifiContext is empty.");

      // When gpsEnabled is true, an empty scan falls through and recordScan may receive null.
      if (!Config.gpsEnabled) {
        Logger.logInfo(TAG,
            "[wifi] [updateWifiContext] " +
            "and WIFI_RELIBLE flag is false, do nothing.");
        return;
      }
    }
    else {
      Logger.logInfo(TAG, "[wifi] [updateWifiContext] WifiContext non-empty.");
    }
    if (isEnabled) {
      stayManager.recordScan(context, powerState);
    }
    else if (isAlwaysScan) {
      stayManager.recordScan(context, powerState);
      Logger.logInfo(TAG, String.format(
          "[wifi] [updateWifiContext] isEnabled=%b, isAlwaysScan=%b => scan",
          isEnabled,
          isAlwaysScan));
      wifiController.startScan(false);
    }
    else {
      Logger.logInfo(
          TAG,
          String.format(
              "[wifi] [updateWifiContext] isEnabled=%b, isAlwaysScan=%b => clear",
              isEnabled,
              isAlwaysScan));
      stayManager.clearLastScanResult();
    }
  }

  /**
   * Updates {@link ControllerFlags#wifiScanPending}, the WIFI_DISABLED flag,
   * to the opposite of the given enabled state.
   */
  public void setWifiDisabledFlag(boolean isEnabled) {
    // Locks on the flag object itself.
    synchronized (ControllerFlags.wifiScanPending) {
      final boolean setFlag = !isEnabled;
      Logger.logInfo(TAG, String.format("[wifi] update WIFI_DISABLED flag to %b.", setFlag));
      ControllerFlags.wifiScanPending.set(setFlag);
    }
  }

  /**
   * Gets {@link WifiContext} object from the current system status.
   * Performs necessary side-effects; note it requires members are initialized
   * within the constructor.
   *
   * @return null if the scan results are empty.
   */
  private WifiContext getWifiContext() {
    final List<ScanResult> scanResults = wifiController.getScanResults();
    final WifiContext context;
    if (scanResults.size() == 0) {
      Logger.logInfo(TAG,
               "[wifi] [getWifiContext] getScanResults returned empty, set CURRENT_WIFI_EMPTY=true, and return null.");
      ControllerFlags.gpsFixPending.set(true);
      context = null;
    }
    else {
      Logger.logInfo(TAG, String.format(
          "[wifi] [getWifiContext] getScanResults returned non-empty (#AP:%d), set CURRENT_WIFI_EMPTY=false.",
          scanResults.size()));
      ControllerFlags.gpsFixPending.set(false);

      // Sorts the list returned by getScanResults in place, before filtering.
      WifiScanUtils.sortByRssi(scanResults);
      final List<ScanResult> scanResultListFiltered = WifiScanUtils.filterLocallyAdministered(scanResults);
      final WifiInfo connectedInfo = wifiController.getConnectionInfo();
      updateConnectedFlags(connectedInfo);
      // Throws IllegalArgumentException if getConnectionInfo returned null.
      context = new WifiContext.Builder(System.currentTimeMillis(), connectedInfo, scanResultListFiltered)
          .build();
    }
    return context;
  }

  /**
   * Updates our control flags based on the provided Wifi connection status.
   *
   * @param connectedApWifiInfo
   *          could be null.
   */
  private void updateConnectedFlags(WifiInfo connectedApWifiInfo) {
    if (connectedApWifiInfo != null) {
      if (WifiInfo.getDetailedStateOf(connectedApWifiInfo.getSupplicantState()) == NetworkInfo.DetailedState.CONNECTED) {
        ControllerFlags.motionDetected.set(true);
        // client state WIFI_CONNECTED
        ControllerFlags.lastEventType = 7;
        Logger.logInfo(TAG,
                 "[wifi] supplicant state = CONNECTED => set WIFI_CONNTECTED=true && CLIENT_STATE=WIFI_CONNECTED");
      }
      
      // Runs after the supplicant check, so a null or all-zero BSSID resets the flag to false even
      // when the supplicant reports CONNECTED.
      final String connectedBssid = connectedApWifiInfo.getBSSID();
      if (connectedBssid == null || connectedBssid.equalsIgnoreCase("00:00:00:00:00:00")) {
        ControllerFlags.motionDetected.set(false);
        final String msg = (connectedBssid == null) ? "null" : connectedBssid;
        Logger.logInfo(TAG,
                 String.format(
                     "[wifi] [updateConnectedWifiFlags] disconnected. bssid:%s. WIFI_CONNECTED=false.",
                     msg));
      }
      else {
        ControllerFlags.motionDetected.set(true);
        Logger.logInfo(TAG,
                 String.format(
                     "[wifi] [updateConnectedWifiFlags] connected to %s. => WIFI_CONNECTED=true",
                     connectedBssid));
      }
    }
    else {
      Logger.logInfo(
        TAG, "[wifi] [updateConnectedWifiFlags] Do nothing (connectedWifiInfo=null).");
    }
  }

  /**
   * Checks for GPS trigger based on the latest scan results and the stay
   * state.
   *
   * @return true if a GPS trigger is due.
   */
  public boolean checkForGpsTrigger() {
    final List<ScanResult> lastScanResultList = stayManager.getLastScanResults();
    final boolean trigger;
    // Both conditions are required: none of the last results share a BSSID, and a stay has been
    // entered.
    if (stayManager.hasNoCommonBssid(lastScanResultList) && stayManager.isEntered()) {
      trigger = true;
      Logger.logInfo(TAG, "[wifi] [checkForGpsTrigger] true.");
    }
    else {
      trigger = false;
      Logger.logInfo(TAG, "[wifi] [checkForGpsTrigger] false.");
    }
    return trigger;
  }

  /**
   * Returns whether wifi is enabled.
   *
   * @return true if enabled.
   */
  public boolean isEnabled() {
    return wifiController.isWifiEnabled();
  }

  /**
   * Clears the buffered scans related to "stay".
   */
  public void stopStay() {
    stayManager.clearBufferedScans();
  }

  /**
   * Starts the STAY timer with a period of five minutes.
   */
  public void startStayTimer() {
    // The period is 300000 ms, which is five minutes.
    stayManager.updateStayBssids(300000L);
  }

  /**
   * Clears the stay state.
   */
  public void releaseStay() {
    stayManager.clearStayBssids();
  }

  /**
   * Builds connected AP array.
   *
   * @param connectedApWifiInfo
   *          Current connected AP information (optional.) This method returns
   *          empty connected array if this is null.
   * @return array of [BSSID, SSID].
   */
  private static JSONArray buildConnectedArray(
      WifiInfo connectedApWifiInfo) {
    final JSONArray ret = new JSONArray();
    if (connectedApWifiInfo != null) {
      final String connectedBssid = connectedApWifiInfo.getBSSID();
      final String connectedEssid = connectedApWifiInfo.getSSID();
      // Both values or neither, so the array is either empty or [BSSID, SSID].
      if (connectedBssid != null && connectedEssid != null) {
        ret.put(connectedBssid);
        ret.put(WifiScanUtils.toUtf8(connectedEssid));
      }
    }
    return ret;
  }
}
