/*
 * Runs the location side of the SDK as a service that cannot be bound. onCreate starts the core
 * and APS worker threads and waits for their handlers, then registers the network and passive
 * listeners. GPS is left to setPowerState, which registers or removes the GPS listener at the
 * interval of the shared static gpsState. Hot GPS and auto check-in start and stop through core
 * worker messages, and delayed messages 7 and 5 end them. A repeating post alarm and an on-demand
 * watchdog pass run on the core worker, and teardown undoes all of it once.
 */
package com.ixnoria.sdk.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.ixnoria.sdk.core.device.BatteryMonitor;
import com.ixnoria.sdk.core.device.CellManager;
import com.ixnoria.sdk.core.device.MotionSensor;
import com.ixnoria.sdk.core.device.WifiScanner;
import com.ixnoria.sdk.device.DeviceMonitor;
import com.ixnoria.sdk.logging.Logger;

import java.util.HashMap;

/**
 * The SDK's core service. It owns the location listeners (GPS, network, passive), the two worker
 * threads and the GPS power state, and feeds every fix to the ArrivalDetectors, whose place
 * events go to the ObserverHub.
 * <p/>
 * Messages of the core worker: 1 location, 2 post alarm, 3 APS task, 4/5 start/stop auto
 * check-in, 6/7 start/stop hot GPS. Messages of the APS worker: 1 APS task.
 */
public class ALCoreService extends Service {

    private static final String TAG = "ALCoreService";

    /**
     * Source of a fix; its ordinal travels in msg.arg1.
     */
    public enum LocationSource2 {
        /**
         * ordinal() is what travels in arg1, so reordering these constants changes the numbers the
         * core worker receives.
         */
        GPS, NETWORK, PASSIVE, EXTERNAL
    }

    /**
     * Milliseconds: GPS every second by default, network fixes at most once a minute, auto
     * check-in for five minutes and hot GPS for one.
     */
    private static final long DEFAULT_GPS_INTERVAL = 1000L;
    private static final long NETWORK_INTERVAL = 60 * 1000L;
    private static final long AUTO_CHECKIN_SAMPLE_RATE = 1000L;
    private static final long AUTO_CHECKIN_DURATION = 5 * 60 * 1000L;
    private static final long HOT_GPS_SAMPLE_RATE = 1000L;
    private static final long HOT_GPS_DURATION = 60 * 1000L;

    /**
     * Static so getGpsState works without an instance; volatile because it is written under the
     * instance lock but read from other threads without it.
     */
    private static volatile PowerState gpsState = PowerState.OFF;
    /**
     * Can be set before the service exists; onCreate consumes it once.
     */
    private static volatile boolean autoCheckinRequested = false;

    public Context appContext;

    /* set when auto check-in starts GPS, cleared by the first GPS fix */
    public boolean autoCheckinActive = false;
    /**
     * Stamped with the current time whenever auto check-in starts.
     */
    public long gpsRegisteredTime = 0;
    public long lastRestartTime = 0;
    /**
     * Reset to 0 by schedulePostAlarm.
     */
    public int alarmCount = 0;
    /**
     * The watchdog pass replays this in preference to lastLocation.
     */
    public Location fallbackLocation = null;

    public AlarmHandler apsTask = null;
    public CellTracker locationSaver = null;
    public BatteryMonitor locationCache = null;
    public NetworkFixChecker locationSession = null;

    ArrivalDetector gpsListener;
    ArrivalDetector networkListener;
    ArrivalDetector passiveListener;

    WorkerThreads.CoreWorkerThread coreThread;
    WorkerThreads.ApsWorkerThread apsThread;

    private LocationManager locationManager;
    private GpsController controller;
    private DeviceMonitor deviceMonitor;

    /**
     * Last fix per provider name, used to drop duplicates and to answer getLastKnownLocation
     * before asking the system. lastLocation is the newest fix from any provider.
     */
    private final HashMap<String, Location> lastLocations = new HashMap<String, Location>();
    private Location lastLocation = null;

    private long lastWakeupTime = 0;
    private long lastOffTime = 0;
    private long lastSampleTime = 0;
    private long lastStateChangeTime = 0;
    private long hotGpsEndTime = 0;
    private float accuracyThreshold = -1;
    private boolean gpsEnabled = false;

    /**
     * These mirror what is registered with LocationManager, so setPowerState re-registers only
     * when needed; gpsInterval is the interval of the current GPS registration.
     */
    private boolean gpsRegistered = false;
    private long gpsInterval = 0;
    private boolean networkRegistered = false;
    private boolean tornDown = false;

    /**
     * The state restored when hot GPS ends; ON until a hot start records the real one.
     */
    private PowerState stateBeforeHot = PowerState.ON;
    private long hotGpsSampleRate = HOT_GPS_SAMPLE_RATE;
    private long autoCheckinSampleRate = AUTO_CHECKIN_SAMPLE_RATE;
    private boolean autoCheckinTriggerBackend = false;

    /**
     * Sends message 2, then reposts itself on the core worker, so it repeats until cancelPostAlarm
     * removes it or the looper quits.
     */
    private final Runnable postAlarm = new Runnable() {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 2;
            sendToControllerHandler(msg);
            coreThread.handler.postDelayed(this, Config.POST_POLL_INTERVAL);
        }
    };

    /**
     * Runs on the core worker; an exception in any step is logged and does not escape the
     * Runnable.
     */
    private final Runnable controllerPass = new Runnable() {
        @Override
        public void run() {
            try {
                controller.checkAndSwitch();
                WifiScanner.getInstance(appContext).updateWifiContext(getGpsState());
                if (CellManager.isInstantiated()) {
                    CellManager.getInstance(ALCoreService.this).refresh();
                }
                // Replays the newest known fix through the network detector with the flag true, so
                // it sees a position on every pass even when no new fix arrived.
                Location last = fallbackLocation != null ? fallbackLocation : lastLocation;
                if (last != null) {
                    networkListener.processLocation(last, ALCoreService.this, true);
                }
            } catch (Exception e) {
                Logger.logError(TAG, "controller error: " + e.getMessage());
            }
        }
    };

    public static PowerState getGpsState() {
        return gpsState;
    }

    /**
     * Asks the service to start auto check-in as soon as it is created.
     */
    public static void requestAutoCheckin() {
        autoCheckinRequested = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        CoreEngine.getInstance(appContext).setCoreService(this);
        ControllerFlags.resetFlags();

        locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);

        coreThread = new WorkerThreads.CoreWorkerThread(this);
        coreThread.start();
        apsThread = new WorkerThreads.ApsWorkerThread(this);
        apsThread.start();
        // Waits in 5 ms steps until both worker threads have created their handlers; the
        // sendToControllerHandler call below needs coreThread.handler.
        while (coreThread.handler == null || apsThread.handler == null) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                break;
            }
        }

        locationSaver = new CellTracker();
        locationCache = new BatteryMonitor(appContext);
        locationSession = new NetworkFixChecker();
        Message apsMsg = new Message();
        // Message 3 queues the APS task on the core worker.
        apsMsg.what = 3;
        sendToControllerHandler(apsMsg);

        // One detector per source, each tagged with its source and all reporting to the same
        // ObserverHub.
        gpsListener = new ArrivalDetector(this);
        gpsListener.setTrigger(LocationSource2.GPS);
        gpsListener.addObserver(ObserverHub.getInstance());
        networkListener = new ArrivalDetector(this);
        networkListener.setTrigger(LocationSource2.NETWORK);
        networkListener.addObserver(ObserverHub.getInstance());
        passiveListener = new ArrivalDetector(this);
        passiveListener.setTrigger(LocationSource2.PASSIVE);
        passiveListener.addObserver(ObserverHub.getInstance());

        controller = new GpsController(this);

        // Network and passive updates start at once, the passive one at interval 0 so every
        // passive fix is delivered; GPS waits for setPowerState.
        registerNetworkListener();
        requestUpdates(LocationManager.PASSIVE_PROVIDER, 0, passiveListener);

        MotionSensor.getInstance(this);
        WifiScanner.getInstance(appContext);
        CellManager.getInstance(this);
        deviceMonitor = new DeviceMonitor(appContext);
        deviceMonitor.start();

        CoreEngine.getInstance().resumeTimerIfRegistered();

        // A request made before the service existed starts auto check-in now, with the backend
        // post when it ends.
        if (autoCheckinRequested) {
            autoCheckinRequested = false;
            startAutoCheckinDefault(true);
        }
        Logger.logInfo(TAG, "core service created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // action 2 is the repeating AlarmManager tick scheduled by CoreEngine
        if (intent != null && intent.getIntExtra("action", 0) == 2) {
            Logger.logInfo(TAG, "timer tick");
            runControllerNow();
            schedulePostAlarm();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        teardown();
        super.onDestroy();
    }

    /**
     * Stops listeners, sensors and worker threads. Safe to call twice.
     */
    public synchronized void teardown() {
        // The flag is read under this method's lock, so a second call, such as onDestroy after an
        // explicit teardown, returns at once.
        if (tornDown) {
            return;
        }
        tornDown = true;
        if (locationManager != null) {
            locationManager.removeUpdates(gpsListener);
            locationManager.removeUpdates(networkListener);
            locationManager.removeUpdates(passiveListener);
        }
        gpsRegistered = false;
        networkRegistered = false;
        // The static state is reset so getGpsState reports OFF after the service is gone.
        gpsState = PowerState.OFF;
        if (deviceMonitor != null) {
            deviceMonitor.stop();
            deviceMonitor = null;
        }
        MotionSensor.getInstance(this).stop();
        if (CellManager.isInstantiated()) {
            CellManager.getInstance(this).stop();
        }
        if (coreThread != null && coreThread.handler != null) {
            // Quitting the loopers ends both worker threads and drops their pending messages,
            // including the post alarm and the delayed stop messages.
            coreThread.handler.getLooper().quit();
        }
        if (apsThread != null && apsThread.handler != null) {
            apsThread.handler.getLooper().quit();
        }
        ControllerFlags.saveFlags(this);
        CoreEngine.getInstance().setCoreService(null);
    }

    private void requestUpdates(String provider, long interval, ArrivalDetector listener) {
        try {
            // minDistance 0 reports fixes however little the device moved. Callbacks run on the
            // main thread, not on the workers, and a failed request is only logged.
            locationManager.requestLocationUpdates(provider, interval, 0, listener, Looper.getMainLooper());
        } catch (Exception e) {
            Logger.logError(TAG, "cannot request " + provider + " updates: " + e.getMessage());
        }
    }

    /* ---------- state ---------- */

    public void setLastWakeupTime(long time) {
        lastWakeupTime = time;
    }

    public long getLastWakeupTime() {
        return lastWakeupTime;
    }

    public void setLastOffTime(long time) {
        lastOffTime = time;
    }

    public long getLastOffTime() {
        return lastOffTime;
    }

    /**
     * Time of the last GPS fix.
     */
    public long getLastSampleTime() {
        return lastSampleTime;
    }

    public long getLastStateChangeTime() {
        return lastStateChangeTime;
    }

    public long getHotGpsEndTime() {
        return hotGpsEndTime;
    }

    /**
     * Peak GPS speed seen while waking up; -1 when unset.
     */
    public void setAccuracyThreshold(float threshold) {
        accuracyThreshold = threshold;
    }

    public float getAccuracyThreshold() {
        return accuracyThreshold;
    }

    /**
     * True from the moment GPS is switched on until a GPS fix in WAKEUP clears it.
     */
    public boolean isGpsEnabled() {
        return gpsEnabled;
    }

    public void setGpsEnabled(boolean enabled) {
        gpsEnabled = enabled;
    }

    public boolean isGpsProviderEnabled() {
        try {
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    /* ---------- locations ---------- */

    /**
     * The same fix (provider, time and position) as the last one received, e.g. a GPS fix that
     * reaches both the GPS and the passive listener.
     */
    public synchronized boolean isDuplicateLocation(Location location) {
        // Keyed by the fix's own provider, so a GPS fix that also arrives through the passive
        // listener finds the earlier GPS entry.
        Location last = lastLocations.get(location.getProvider());
        return last != null && last.getTime() == location.getTime()
                && last.getLatitude() == location.getLatitude()
                && last.getLongitude() == location.getLongitude();
    }

    public synchronized void updateLastLocation(Location location) {
        lastLocations.put(location.getProvider(), location);
        lastLocation = location;
    }

    public synchronized Location getLastKnownLocation(String provider) {
        Location loc = lastLocations.get(provider);
        if (loc == null) {
            try {
                // For a provider this service has not heard from, it falls back to the system's
                // cached fix; an exception there gives null.
                loc = locationManager.getLastKnownLocation(provider);
            } catch (Exception e) {
                loc = null;
            }
        }
        return loc;
    }

    /**
     * Metres from the last network fix, 0 when there is none.
     */
    public float distanceFromNetworkLocation(Location location) {
        Location nw = getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (nw == null) {
            return 0;
        }
        // A fix lying exactly on the network fix also gives 0, the same value as having no network
        // fix.
        return nw.distanceTo(location);
    }

    public void sendToControllerHandler(Message msg) {
        // Needs coreThread.handler, which exists only after onCreate's wait; after teardown the
        // quit looper does not deliver the message.
        coreThread.handler.sendMessage(msg);
    }

    public void sendExternalLocation(Location location) {
        Message msg = new Message();
        msg.what = 1;
        msg.obj = location;
        // External fixes take the same path as listener fixes, marked by the EXTERNAL ordinal.
        msg.arg1 = LocationSource2.EXTERNAL.ordinal();
        sendToControllerHandler(msg);
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    public RawDataStore getDataStore() {
        return CoreEngine.getInstance().getRawDataStore();
    }

    /* ---------- GPS power ---------- */

    private static boolean isOn(PowerState state) {
        // Compares power codes, so every state whose code is at least WAKEUP's counts as on.
        return state.getCode() >= PowerState.WAKEUP.getCode();
    }

    private long intervalFor(PowerState state) {
        // Example: HOT uses hotGpsSampleRate, ON during auto check-in uses autoCheckinSampleRate,
        // and ON otherwise uses 1000 ms.
        if (state == PowerState.HOT) {
            return hotGpsSampleRate;
        }
        if (state == PowerState.ON2 || state == PowerState.WALK) {
            return Config.baseIntervalMs;
        }
        return autoCheckinActive ? autoCheckinSampleRate : DEFAULT_GPS_INTERVAL;
    }

    /**
     * Moves GPS to the given state: the GPS listener is registered (at the state's interval) in
     * the on states and removed in OFF and OFF2. force re-registers even when nothing changed.
     */
    public synchronized void setPowerState(PowerState state, boolean force) {
        PowerState old = gpsState;
        long now = System.currentTimeMillis();
        gpsState = state;
        // The change time is stamped even when the new state equals the old one.
        lastStateChangeTime = now;
        Logger.logInfo(TAG, "gps state " + old + " => " + state);

        if (isOn(state)) {
            // Only a move from an off state to an on one stamps the wakeup time and sets
            // gpsEnabled; moving between on states leaves them alone.
            if (!isOn(old)) {
                lastWakeupTime = now;
                gpsEnabled = true;
            }
            long interval = intervalFor(state);
            // Re-registers only when not yet registered, when the interval changed, or when force
            // is set. Example: going from ON at 1000 ms to HOT at the same rate keeps the existing
            // registration.
            if (!gpsRegistered || interval != gpsInterval || force) {
                requestUpdates(LocationManager.GPS_PROVIDER, interval, gpsListener);
                gpsRegistered = true;
                gpsInterval = interval;
            }
        } else if (gpsRegistered) {
            // gpsRegistered makes the removal happen once across repeated off states.
            locationManager.removeUpdates(gpsListener);
            gpsRegistered = false;
        }
    }

    /**
     * Turns GPS off while the GPS provider is disabled, since no fix can come.
     */
    public void turnOffGpsWhenNotNeeded() {
        if (isOn(gpsState) && !isGpsProviderEnabled()) {
            setPowerState(PowerState.OFF, false);
        }
    }

    public void startGpsHotForMinute() {
        Message msg = new Message();
        msg.what = 6;
        Bundle data = new Bundle();
        // One-second samples for sixty seconds, carried as data for message 6.
        data.putLong("hot_gps_sample_rate", HOT_GPS_SAMPLE_RATE);
        data.putLong("hot_gps_duration", HOT_GPS_DURATION);
        msg.setData(data);
        sendToControllerHandler(msg);
    }

    public void sendHotGpsOff() {
        // A pending delayed stop is dropped before sending one now, so hot GPS is ended once.
        coreThread.handler.removeMessages(7);
        Message msg = new Message();
        msg.what = 7;
        sendToControllerHandler(msg);
    }

    void startHotGpsImpl(long sampleRate, long duration) {
        // A repeated hot start keeps the state saved by the first one, so the end restores the
        // state before hot GPS, not HOT.
        if (gpsState != PowerState.HOT) {
            stateBeforeHot = gpsState;
        }
        hotGpsSampleRate = sampleRate;
        // Each start moves the end time and re-arms message 7. Example: 60 s started at 0 s and
        // again at 30 s ends at 90 s.
        hotGpsEndTime = System.currentTimeMillis() + duration;
        setPowerState(PowerState.HOT, false);
        coreThread.handler.removeMessages(7);
        coreThread.handler.sendEmptyMessageDelayed(7, duration);
    }

    void stopHotGpsImpl() {
        coreThread.handler.removeMessages(7);
        // Restores only while still HOT; if another change came first, that state stays.
        if (gpsState == PowerState.HOT) {
            setPowerState(stateBeforeHot, false);
        }
    }

    public void requestSingleGpsUpdate() {
        try {
            // Asks for one GPS fix for the GPS detector on the main thread, separate from the
            // registration that setPowerState keeps.
            locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, gpsListener, Looper.getMainLooper());
        } catch (Exception e) {
            Logger.logError(TAG, "single gps update failed: " + e.getMessage());
        }
    }

    public void onGpsData() {
        lastSampleTime = System.currentTimeMillis();
    }

    /* ---------- network listener ---------- */

    public synchronized void registerNetworkListener() {
        requestUpdates(LocationManager.NETWORK_PROVIDER, NETWORK_INTERVAL, networkListener);
        networkRegistered = true;
    }

    public synchronized void clearNetworkListener() {
        locationManager.removeUpdates(networkListener);
        networkRegistered = false;
    }

    public void refreshNetworkListener() {
        // Removes and re-adds the network registration, which starts it again at the 60 s
        // interval.
        clearNetworkListener();
        registerNetworkListener();
    }

    public boolean isNetworkRegistered() {
        return networkRegistered;
    }

    /* ---------- control ---------- */

    /**
     * Runs one watchdog pass on the core worker: GPS power check, wifi and cell refresh and a
     * timer row.
     */
    public void runControllerNow() {
        // Posted rather than run inline, so the pass runs on the core worker in order with its
        // messages.
        coreThread.handler.post(controllerPass);
    }

    public void flushApsTask() {
        Message msg = new Message();
        msg.what = 1;
        // Message 1 on the APS worker runs its APS task; this uses the APS thread's handler, not
        // the core one that sendToControllerHandler uses.
        apsThread.handler.sendMessage(msg);
    }

    /**
     * Sends the post message now and every Config.POST_POLL_INTERVAL until cancelled.
     */
    public void schedulePostAlarm() {
        // Resets alarmCount and removes any pending run before posting, so only one repeating
        // chain exists however often this is called.
        alarmCount = 0;
        coreThread.handler.removeCallbacks(postAlarm);
        coreThread.handler.post(postAlarm);
    }

    public void cancelPostAlarm() {
        coreThread.handler.removeCallbacks(postAlarm);
    }

    public void startAutoCheckinDefault(boolean triggerBackend) {
        Message msg = new Message();
        msg.what = 4;
        Bundle data = new Bundle();
        // Five minutes of one-second GPS, carried in message 4.
        data.putLong("auto_checkin_sample_rate", AUTO_CHECKIN_SAMPLE_RATE);
        data.putLong("auto_checkin_duration", AUTO_CHECKIN_DURATION);
        data.putBoolean("auto_checkin_trigger_backend", triggerBackend);
        msg.setData(data);
        sendToControllerHandler(msg);
    }

    /**
     * Turns GPS on at sampleRate for duration; when it ends and triggerBackend is set, the rows
     * are posted so the server can work out the stay.
     */
    void startAutoCheckinImpl(long sampleRate, long duration, boolean triggerBackend) {
        autoCheckinActive = true;
        autoCheckinSampleRate = sampleRate;
        autoCheckinTriggerBackend = triggerBackend;
        gpsRegisteredTime = System.currentTimeMillis();
        // While hot, GPS stays hot and ON becomes the state restored when hot ends. Otherwise
        // force re-registers, so the auto check-in interval applies at once even if GPS was
        // already ON.
        if (gpsState == PowerState.HOT) {
            stateBeforeHot = PowerState.ON;
        } else {
            setPowerState(PowerState.ON, true);
        }
        // Re-arming message 5 restarts the countdown, so a second start runs the session for
        // duration from now.
        coreThread.handler.removeMessages(5);
        coreThread.handler.sendEmptyMessageDelayed(5, duration);
    }

    public void stopAutoCheckin() {
        Message msg = new Message();
        // Message 5 runs stopAutoCheckinImpl on the core worker.
        msg.what = 5;
        sendToControllerHandler(msg);
    }

    void stopAutoCheckinImpl() {
        coreThread.handler.removeMessages(5);
        // GPS keeps its current state; only the interval chosen at the next registration falls
        // back to the default.
        autoCheckinActive = false;
        // The flag is cleared before posting, so the backend post happens once per session.
        if (autoCheckinTriggerBackend) {
            autoCheckinTriggerBackend = false;
            schedulePostAlarm();
        }
    }

    public void logProviderStates() {
        for (String provider : locationManager.getAllProviders()) {
            Logger.logInfo(TAG, provider + " enabled: " + locationManager.isProviderEnabled(provider));
        }
    }

    /**
     * Debug voice output: logs the text instead of speaking it.
     */
    public void speak(String text) {
        Logger.logInfo(TAG, "speak: " + text);
    }

    /**
     * Checks network fixes that arrive while arrived: armed by init() at each arrival, it reports
     * a fix as worth checking against the arrival point when it differs from the previous network
     * fix; a repeated fix is left to the wifi check.
     */
    public static class NetworkFixChecker {
        private boolean armed = false;
        private Location last = null;

        /**
         * Arms the checker and forgets the previous fix, so the first fix after init always counts
         * as changed.
         */
        public synchronized void init() {
            armed = true;
            last = null;
        }

        public synchronized boolean checkLocation(Location location) {
            if (!armed) {
                return false;
            }
            // Example: after init, fix A gives true, A again gives false, then B gives true;
            // before any init every call gives false.
            boolean changed = last == null || last.getLatitude() != location.getLatitude()
                    || last.getLongitude() != location.getLongitude();
            last = location;
            return changed;
        }
    }
}
