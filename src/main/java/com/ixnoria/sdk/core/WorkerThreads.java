/*
 * Runs two background threads, each with its own Looper and a Handler that processes numbered
 * messages for an ALCoreService. Each thread keeps the service it was built with, and its handler
 * reaches that service by casting the looper's thread back to the thread class. The core handler
 * routes incoming locations to the service's detectors, runs post-poll alarms and starts or stops
 * auto checkin and hot GPS. The APS handler drives the APS scheduler and offline data requests.
 */
package com.ixnoria.sdk.core;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixnoria.sdk.stay.PlaceHelper;
import com.ixnoria.sdk.logging.Logger;
import com.ixnoria.sdk.core.task.ExternalLocationTask;

import org.json.JSONException;

/**
 * Defines worker thread class
 *
 */
public class WorkerThreads {
    private static String TAG = "ALThreads";

    /**
     * Defines Aps Worker Thread class
     *
     */
    public static class ApsWorkerThread extends Thread {
        ALCoreService service = null;
        /**
         * Assigned only inside run, so it stays null until the thread has started and prepared its
         * Looper; anything posting to it has to wait for that.
         */
        public ApsWorkerHandler handler;

        public ApsWorkerThread(ALCoreService service) {
            super();
            setName("AloharWorkerThread1");
            this.service = service;
        }

        @Override
        public void run() {
            Looper.prepare();
            // Created after Looper.prepare, so the no-argument Handler binds to this thread's
            // Looper; Looper.loop then blocks for the life of the thread.
            handler = new ApsWorkerHandler();
            Looper.loop();
        }

    }

    /**
     * Defines Core Worker Thread class
     *
     */
    protected static class CoreWorkerThread extends Thread {
        ALCoreService service = null;
        /**
         * Like the APS thread's handler, this is null until run has prepared the Looper.
         */
        public CoreWorkerHandler handler;

        public CoreWorkerThread(ALCoreService service) {
            super();
            setName("AloharWorkerThread0");
            this.service = service;
        }

        @Override
        public void run() {
            Looper.prepare();
            handler = new CoreWorkerHandler();
            Looper.loop();
        }
    }


    /**
     * Defines Aps Worker Handler
     *
     */
    public static class ApsWorkerHandler extends Handler {

        private long lastScanTime = 0;

        @Override
        public void handleMessage(final Message msg) {

            // The cast needs this handler to be bound to an ApsWorkerThread's Looper, as run
            // arranges; on any other thread it throws ClassCastException.
            ALCoreService m_service = ((ApsWorkerThread) getLooper().getThread()).service;

            switch (msg.what) {
                case 0: // dummy message
                    Logger.logInfo(TAG, "APS Worker Processing Message (Dummy) "
                            + Integer.toString(msg.what));
                    break;
                case 1: // APS task
                    Logger.logInfo(TAG, "APS Worker Processing Message " + Integer.toString(msg.what));
                    try {
                        // Any exception is printed and the message dropped, including a
                        // NullPointerException when apsTask has not yet been created by core
                        // message 3.
                        m_service.apsTask.scheduler.checkAndReset();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    Logger.logInfo(TAG, "APS Worker Processing Message " + Integer.toString(msg.what));
                    try {
                        ExternalLocationTask.requestOfflineData();
                        // Set only when the request returns without throwing.
                        lastScanTime = System.currentTimeMillis();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Defines Core Worker Handler
     *
     */
    protected static class CoreWorkerHandler extends Handler {

        @Override
        public void handleMessage(final Message msg) {

            ALCoreService m_service = ((CoreWorkerThread) getLooper().getThread()).service;

            Bundle bundle = msg.getData();

            switch (msg.what) {
                case 0: // dummy message
                    Logger.logInfo(TAG, "Worker Processing Message (Dummy) " + Integer.toString(msg.what));
                    break;
                case 1:
                    Logger.logInfo(TAG, "Worker Processing Message " + Integer.toString(msg.what));

                    Location location = (Location) msg.obj;
                    ArrivalDetector m_detector = null;
                    // arg1 carries the LocationSource2 ordinal and is used directly as an index
                    // into values().
                    ALCoreService.LocationSource2 locSrc = ALCoreService.LocationSource2.values()[msg.arg1];

                    switch (locSrc) {
                        case GPS:
                            m_detector = m_service.gpsListener;
                            break;
                        case NETWORK:
                            m_detector = m_service.networkListener;
                            break;
                        case PASSIVE:
                            m_detector = m_service.passiveListener;
                            break;
                        case EXTERNAL:
                            // External locations go through the network detector.
                            m_detector = m_service.networkListener;
                            break;
                        default:
                            break;
                    }

                    if ((null != m_detector) && (null != location)) {
                        try {
                            // The first pass runs with false for every source; for EXTERNAL a
                            // second pass with true follows, after the location is kept as
                            // fallbackLocation, and any exception in that pass is only logged.
                            m_detector.processLocation(location, m_service, false);

                            if (locSrc == ALCoreService.LocationSource2.EXTERNAL) {
                                if (null != location) {
                                    m_service.fallbackLocation = location;
                                }

                                try {
                                    m_detector.processLocation(location, m_service, true);
                                } catch (Exception e) {
                                    Logger.logError(TAG, e.getMessage());
                                }
                            }

                        } catch (JSONException e) {
                            Logger.logError(TAG, "error inserting external location: " + e.getMessage());
                        }

                        // Runs even after a JSONException from the first pass, so the service's
                        // last location still advances.
                        m_service.updateLastLocation(location);
                    }
                    break;

                case 2: // m_post alarm
                    Logger.logInfo(TAG, "Worker Processing Message " + Integer.toString(msg.what));
                    // Polling is cancelled once alarmCount exceeds 5 or the last sync is newer
                    // than Config.POST_POLL_INTERVAL; otherwise places are refreshed and the count
                    // rises, so a count starting at 0 allows at most six refreshes.
                    if (m_service.alarmCount > 5
                            || (System.currentTimeMillis() - CoreEngine.getInstance().syncManager.getLastSyncTime()) < Config.POST_POLL_INTERVAL) {
                        // if 5 post polls are checked already,
                        // or the interval since the last sync is shorter than the limit,
                        // then turn off post polling again
                        m_service.cancelPostAlarm();
                    } else {
                        PlaceHelper.refresh();
                        m_service.alarmCount++;
                    }
                    break;
                case 3: // aps task
                    Logger.logInfo(TAG, "Worker Processing Message " + Integer.toString(msg.what));
                    // Creates the AlarmHandler that APS message 1 later reaches through
                    // apsTask.scheduler.
                    m_service.apsTask = new AlarmHandler(m_service);
                    break;
                case 4: // start auto checkin
                    Logger.logInfoWithThread(TAG, "[autocheckin] received MSG_START_AUTO_CHECKIN");
                    // Keys missing from the bundle read as 0 and false, the Bundle defaults.
                    m_service.startAutoCheckinImpl(bundle.getLong("auto_checkin_sample_rate"),
                            bundle.getLong("auto_checkin_duration"),
                            bundle.getBoolean("auto_checkin_trigger_backend"));
                    break;
                case 5: // stop auto checkin
                    Logger.logInfoWithThread(TAG, "[autocheckin] received MSG_STOP_AUTO_CHECKIN");
                    m_service.stopAutoCheckinImpl();
                    break;
                case 6: // start hot gps
                    Logger.logInfoWithThread(TAG, "[autocheckin] received MSG_START_HOT_GPS");
                    m_service.startHotGpsImpl(bundle.getLong("hot_gps_sample_rate"),
                            bundle.getLong("hot_gps_duration"));
                    break;
                case 7: // stop hot gps
                    Logger.logInfoWithThread(TAG, "[autocheckin] received MSG_STOP_HOT_GPS");
                    m_service.stopHotGpsImpl();
                    break;
                default:
                    break;

            }
        }
    }
}
