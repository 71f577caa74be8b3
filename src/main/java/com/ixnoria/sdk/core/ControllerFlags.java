/*
 * Holds process-wide controller state as public static flags and counters that services read and
 * write directly, without any instance. resetFlags clears the in-memory runtime flags and reloads
 * seven persistent ones from the default SharedPreferences. saveFlags writes those same seven
 * keys, plus the last arrival coordinates, back to preferences, so the two methods must be kept in
 * step key for key. recordSample feeds on and off streaks that shouldDetect turns into a sticky
 * decision on whether detection runs. resetFlags reads preferences through the CoreEngine
 * singleton's context, so the engine must exist first.
 */
package com.ixnoria.sdk.core;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixnoria.sdk.logging.Logger;
import com.ixnoria.sdk.model.GeoPoint;

import java.util.concurrent.atomic.AtomicBoolean;

public class ControllerFlags {

    /**
     * Flags are AtomicBoolean so each set and get is seen across threads; all start false until
     * set or reloaded by resetFlags.
     */
    public static AtomicBoolean autoSaveEnabled = new AtomicBoolean();
    public static AtomicBoolean running = new AtomicBoolean();
    public static AtomicBoolean wifiScanPending = new AtomicBoolean();
    public static AtomicBoolean gpsFixPending = new AtomicBoolean();
    public static AtomicBoolean wifiExit = new AtomicBoolean();
    public static AtomicBoolean wifiEntrance = new AtomicBoolean();
    public static AtomicBoolean motionDetected = new AtomicBoolean();
    public static AtomicBoolean stationary = new AtomicBoolean();
    public static AtomicBoolean forceQuit = new AtomicBoolean();
    public static AtomicBoolean stopServiceFlag = new AtomicBoolean();
    public static AtomicBoolean refreshMylist = new AtomicBoolean();
    public static AtomicBoolean poiVisited = new AtomicBoolean();
    public static AtomicBoolean uploadPending = new AtomicBoolean();
    public static AtomicBoolean syncing = new AtomicBoolean();
    public static AtomicBoolean locationReady = new AtomicBoolean();
    public static AtomicBoolean alarmSet = new AtomicBoolean();
    public static AtomicBoolean checkinDone = new AtomicBoolean();
    public static AtomicBoolean controllerActive = new AtomicBoolean();
    public static AtomicBoolean registered = new AtomicBoolean();
    public static AtomicBoolean motionSensing = new AtomicBoolean();
    public static AtomicBoolean networkAvailable = new AtomicBoolean();
    public static AtomicBoolean detectingPoi = new AtomicBoolean();
    public static AtomicBoolean goodPointsCluster = new AtomicBoolean();
    public static AtomicBoolean updateUserStay = new AtomicBoolean();
    public static AtomicBoolean runRightAway = new AtomicBoolean();
    public static AtomicBoolean trackingEnabled = new AtomicBoolean();
    public static AtomicBoolean cellChanged = new AtomicBoolean();
    public static AtomicBoolean bootCompleted = new AtomicBoolean();

    /**
     * Starts at -1, and resetFlags leaves it unchanged.
     */
    public static int lastEventType = -1;
    public static AtomicBoolean sessionStarted = new AtomicBoolean();
    public static AtomicBoolean sessionEnded = new AtomicBoolean();

    public static long poiDetectStartTime = 0;
    public static long lastUpdateTime = 0;

    public static int onCount = 0;
    public static int offCount = 0;

    /**
     * Length of the current run of true samples from recordSample; a false sample sets it back to
     * 0.
     */
    private static int consecutiveOnCount = 0;
    private static int consecutiveOffCount = 0;

    public static String lastStatus = "";

    /**
     * Sticky result that shouldDetect uses only in its last branch; it becomes true after a long
     * enough on streak, false after a long enough off streak, and keeps its value between those
     * thresholds.
     */
    private static boolean controllerDecision = false;
    private static int eventCount = 0;
    private static int errorCount = 0;
    public static String unknownLabel = "Unknown";

    public static AtomicBoolean wifiChecked = new AtomicBoolean();

    public static int getEventCount() { return eventCount;}

    public static void incrementEventCount() {
        eventCount += 1;
    }

    public static int getErrorCount() {
        return errorCount;
    }

    public static void incrementErrorCount() {
        errorCount += 1;
    }

    /**
     * Runtime flags go false except runRightAway, which becomes true, and controllerDecision is
     * set true, so detection defaults to running until an off streak says otherwise; offCount and
     * the event and error counters keep their values.
     */
    public static void resetFlags()
    {
        detectingPoi.set(false);
        running.set(false);
        wifiScanPending.set(false);
        gpsFixPending.set(false);
        motionDetected.set(false);
        stationary.set(false);
        poiVisited.set(false);
        syncing.set(false);
        locationReady.set(false);
        alarmSet.set(false);
        checkinDone.set(false);
        uploadPending.set(false);
        cellChanged.set(false);
        wifiChecked.set(false);
        runRightAway.set(true);
        registered.set(false);
        trackingEnabled.set(false);
        onCount = 0;
        consecutiveOnCount = 0;
        consecutiveOffCount = 0;
        controllerDecision = true;
        motionSensing.set(false);
        controllerActive.set(false);
        bootCompleted.set(false);
        sessionStarted.set(false);
        sessionEnded.set(false);

        // Only these seven flags survive a restart; each is read under the key saveFlags writes
        // and defaults to false when never saved.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CoreEngine.getInstance().getContext());
        forceQuit.set(prefs.getBoolean("FLAG_FORCE_QUIT", false));
        stopServiceFlag.set(prefs.getBoolean("FLAG_STOP_SERVICE", false));
        refreshMylist.set(prefs.getBoolean("FLAG_REFRESH_MYLIST", false));
        wifiExit.set(prefs.getBoolean("WIFI_EXIT", false));
        wifiEntrance.set(prefs.getBoolean("WIFI_ENTRANCE", false));
        updateUserStay.set(prefs.getBoolean("UPDATE_USERSTAY", false));
        goodPointsCluster.set(prefs.getBoolean("GOOD_POINTS_CLUSTER", false));
    }

    public static void saveFlags(ALCoreService cs)
    {
        // saving last arrival location
        GeoPoint location = ArrivalTracker.getLastArrival();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cs.appContext);
        // Coordinates are narrowed from double to float, so stored values keep only about seven
        // significant digits.
        prefs.edit().putFloat("LAST_ARRIVAL_LAT", (float)location.getLat()).commit();
        prefs.edit().putFloat("LAST_ARRIVAL_LNG", (float)location.getLng()).commit();

        // saving other flags
        prefs.edit().putBoolean("FLAG_FORCE_QUIT", forceQuit.get()).commit();
        prefs.edit().putBoolean("FLAG_STOP_SERVICE", stopServiceFlag.get()).commit();
        prefs.edit().putBoolean("FLAG_REFRESH_MYLIST", refreshMylist.get()).commit();
        prefs.edit().putBoolean("WIFI_EXIT", wifiExit.get()).commit();
        prefs.edit().putBoolean("WIFI_ENTRANCE", wifiEntrance.get()).commit();
        prefs.edit().putBoolean("UPDATE_USERSTAY", updateUserStay.get()).commit();
        prefs.edit().putBoolean("GOOD_POINTS_CLUSTER", goodPointsCluster.get()).commit();

    }
    /**
     * A true sample extends the on streak and ends the off streak, and the reverse; for example
     * on, on, off leaves the on streak at 0 and the off streak at 1.
     */
    public static void recordSample(boolean on)
    {
        if (on)
        {
            consecutiveOnCount += 1;
            consecutiveOffCount = 0;
        }
        else
        {
            consecutiveOffCount += 1;
            consecutiveOnCount = 0;
        }
    }

    /**
     * Tracking enabled, or a POI detection started under 15 minutes ago, yields true; otherwise,
     * when the GPS state code is at or below the OFF code and goodPointsCluster is set, the sticky
     * controllerDecision is returned; in every other case true.
     */
    public static boolean shouldDetect()
    {
        boolean detect = true;
        long currentTime = System.currentTimeMillis();
        // Both threshold checks run on every call; with Config.threadCount 3, an on streak of 4
        // sets the decision true, and it stays true until an off streak exceeds
        // Config.maxErrorCount.
        if (consecutiveOnCount > Config.threadCount)
        {
            controllerDecision = true;
        }
        if (consecutiveOffCount > Config.maxErrorCount)
        {
            controllerDecision = false;
        }
        if (trackingEnabled.get())
        {
            // Always running DETECT if tracking is enabled.
            Logger.logInfo("ALFlags", "RUN_CONTROLLER_RIGHT_AWAY");
        }
        else if (detectingPoi.get() && currentTime-poiDetectStartTime < 15*60*1000)
        {
            // 15*60*1000 is 15 minutes in ms; a detection started 10 minutes ago returns true
            // here, one started 20 minutes ago falls through to the GPS check.
            Logger.logInfo("ALFlags", "DETECTING_POI time: " + (currentTime - poiDetectStartTime));
        }
        else if (ALCoreService.getGpsState().getCode() <= PowerState.OFF.getCode() && ControllerFlags.goodPointsCluster.get())
        {
            detect = controllerDecision;
        }
        return detect;
    }
}
