package com.ixnoria.sdk.core;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixnoria.sdk.model.GeoPoint;

import java.util.ArrayList;

/**
 * Keeps a log of motion events together with the last known location and the
 * last arrival location.
 *
 */
public class ArrivalTracker {

    /**
     * Motion types being reported into tracker
     *
     */
    public enum MotionType {
        /**
         * The constant names are written to the log as they stand, so renaming one changes the log
         * text.
         */
        A, D, U, L, B, R, P, G, W, E, H, S, O, I, AM, C, LM, LP, WI, PA, SP
    }

    /**
     * Starts at (0,0) instead of null, so getLastLocation never returns null unless null is set
     * explicitly.
     */
    private static volatile GeoPoint lastLocation = new GeoPoint(.0, .0);
    private static GeoPoint lastArrival = null;

    /**
     * FIFO queue of comma-separated entries. Producers append at the end, and pollLog removes from
     * the front.
     */
    public static ArrayList<String> logEntries = new ArrayList<String>();

    public static synchronized void logWithSamples(long timestamp, MotionType type,
                                                   long sampleFirstTimestamp, long sampleLastTimestamp) {

        StringBuilder logEvent = new StringBuilder();

        logEvent.append(type.toString()).append(",");
        // Sample times are written only when both are positive. Type A with samples 1000 and 2000
        // at time 3000 gives "A,1000,2000,3000"; without samples it gives "A,3000".
        if (sampleFirstTimestamp > 0 && sampleLastTimestamp > 0) {
            logEvent.append(sampleFirstTimestamp).append(",");
            logEvent.append(sampleLastTimestamp).append(",");
        }

        logEvent.append(timestamp);

        logEntries.add(logEvent.toString());

    }

    public static synchronized void logEvent(long timestamp, MotionType type) {
        logEventWithExtra(timestamp, type, "");
    }

    public static synchronized void logEventWithCount(long timestamp, MotionType type, int count,
                                                      String extra) {
        // A count of zero or less logs nothing.
        if (count > 0) {
            // type,count,timestamp,extra
            StringBuilder logEvent = new StringBuilder();
            logEvent.append(type.toString()).append(",");
            logEvent.append(count).append(",").append(timestamp);
            logEvent.append(",").append(extra);
            logEntries.add(logEvent.toString());
        }
    }

    public static synchronized void logEventWithExtra(long timestamp, MotionType type, String extra) {
        // type,timestamp,extra
        StringBuilder logEvent = new StringBuilder();
        // An empty extra still leaves a trailing comma, for example "D,3000,".
        logEvent.append(type.toString()).append(",").append(timestamp);
        logEvent.append(",").append(extra);
        logEntries.add(logEvent.toString());
    }

    public static synchronized boolean lastLogContains(String text) {
        return !logEntries.isEmpty() && logEntries.get(logEntries.size() - 1).contains(text);
    }

    /**
     * return the earliest log entry
     *
     * @return "" if log is empty otherwise the targeted log message
     */
    public static synchronized String pollLog() {
        // Returns "" rather than null on an empty log, so callers cannot tell an empty log from an
        // empty entry.
        return (logEntries.size() > 0) ? logEntries.remove(0) : "";
    }

    /**
     * return last known location
     *
     * @return GeoPoint
     */
    public static GeoPoint getLastLocation() {
        return ArrivalTracker.lastLocation;
    }

    /**
     * set last known location
     *
     */
    public static void setLastLocation(GeoPoint location) {
        ArrivalTracker.lastLocation = location;
    }

    /**
     * return last arrival.
     *
     * @return GeoPoint
     */
    public static GeoPoint getLastArrival() {
        // Lazily loaded. This needs CoreEngine.getInstance() to already have a context. The values
        // are stored as floats (about 7 significant digits), and both default to 0, giving (0,0)
        // when nothing was saved.
        if (lastArrival == null) {
            // load it from the shared preferences first.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CoreEngine
                    .getInstance().getContext());
            double lastArrivalLat = 1.0 * prefs.getFloat("LAST_ARRIVAL_LAT", 0);
            double lastArrivalLng = 1.0 * prefs.getFloat("LAST_ARRIVAL_LNG", 0);
            lastArrival = new GeoPoint(lastArrivalLat, lastArrivalLng);
        }
        return lastArrival;
    }

    /**
     * set last arrival location.
     *
     */
    public static void setLastArrival(GeoPoint checkin) {
        // set the last arrival if:
        // case 1: it hasn't been set, checkin is not null
        // case 2: not the same loc
        if (checkin != null && (lastArrival == null || !checkin.isSameLocation(lastArrival))) {
            // if not set or a real arrival.
            lastArrival = checkin;
        }
    }

}
