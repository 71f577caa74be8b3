/*
 * Acts as the SDK entry point: a lazily created singleton that, given a context, starts the
 * persistent service, opens the raw data store, loads the account and builds the network,
 * check-in, config and sync managers, then registers two of them as observers. Calls such as
 * register, authenticate, startEngine and stopEngine become signed POST requests, background
 * service starts or stops, and repeating alarms aimed at ALCoreService. The on/off state is cached
 * in a tri-state field mirrored in SharedPreferences, and isOnOrExternal and syncState reconcile
 * it with the login state by starting or stopping the engine. Methods needing the core service act
 * only after it attaches through setCoreService.
 */
package com.ixnoria.sdk.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.ixnoria.sdk.core.model.PlaceEventBroadcaster;
import com.ixnoria.sdk.listeners.CallbackListener;
import com.ixnoria.sdk.logging.LogPoster;
import com.ixnoria.sdk.logging.Logger;
import com.ixnoria.sdk.model.ServerCallbackType;
import com.ixnoria.sdk.network.ApiClient;
import com.ixnoria.sdk.network.AsyncApiRunner;
import com.ixnoria.sdk.network.BaseCallback;
import com.ixnoria.sdk.stay.AccountManager;
import com.ixnoria.sdk.stay.MotionTracker;
import com.ixnoria.sdk.stay.ServerConfigClient;
import com.ixnoria.sdk.stay.StayManager;
import com.ixnoria.sdk.util.AlUtility;

import java.io.UnsupportedEncodingException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class CoreEngine {

    /**
     * Preference key for the persisted on/off state, read or written by saveOnState,
     * isOnOrExternal and syncState.
     */
    private static final String EXTERNAL_LOCATION = "IXNORIA_ON_OR_EXTERNAL";

    /* Data managers*/
    protected AccountManager userInfo;
    protected ServerConfigClient locationHandler;
    protected StayManager checkinManager;
    public DataManager syncManager;
    protected PlaceEventBroadcaster sessionDetector;
    protected MotionTracker eventQueue;
    protected AsyncApiRunner requestClient;
    protected SessionInfo settings;
    protected LogPoster metrics;
    protected PendingIntent alarmIntent;
    private RawDataStore rawDataStore;

    /* Context */
    private Context context;

    /*variables*/
    private long lastAuthTime = 0;

    private ALCoreService coreService = null;
    private Runnable pendingTask = null;

    /**
     * Cached on/off state: 0 means not yet read from preferences, 1 on, -1 off.
     */
    private int registrationState = 0;
    private boolean autoCheckinOn = false;
    private SharedPreferences prefs;

    /**
     * volatile so a reference published under the class lock is visible to other threads; teardown
     * sets it back to null.
     */
    private static volatile CoreEngine instance = null;

    /**
     * With a null context nothing else is built and every manager, prefs and the data store stay
     * null. Otherwise order matters: initDatabase runs before DataManager is created because it
     * receives getRawDataStore(), and settings exists before the account manager and API client
     * that take it.
     */
    private CoreEngine(Context context) {

        /* context is null */
        if (context == null) {
            Logger.logError("ALEngine", "context is null when init");
        } else {

            this.context = context;
            Logger.setLogDirName(this.context.getPackageName());

            initHook();

            /*start persistent service */
            startPersistentService();

           /*Init raw data store & in Ram cache*/
            initDatabase(this.context);

            /* init setting, user info */
            prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            settings = SessionInfo.getInstance();
            userInfo = new AccountManager(this.context, settings);
            userInfo.loadAccount();

            /* init manages */
            requestClient = AsyncApiRunner.getInstance(new ApiClient(settings));
            checkinManager = new StayManager(settings, requestClient);
            eventQueue = new MotionTracker();
            locationHandler = new ServerConfigClient(this.context, settings, requestClient);
            metrics = LogPoster.getInstance();
            syncManager = DataManager.getInstance(getRawDataStore(), requestClient);
            sessionDetector = PlaceEventBroadcaster.getInstance();

            /*add event observers to observable*/
            ObserverHub observerHub = ObserverHub.getInstance();
            observerHub.addObserver(checkinManager);
            observerHub.addObserver(eventQueue);
        }
    }

    /**
     * Called to attach the running core service; until then triggerCheckin, onExternalLocation and
     * the auto check-in methods have nothing to forward to.
     */
    protected void setCoreService(ALCoreService service) {
        this.coreService = service;
    }


    private void initHook() {

    }

    /**
     * Builds the engine only on the first call, ignoring later contexts, then delegates so the
     * persistent-service check also runs.
     */
    public synchronized static CoreEngine getInstance(Context context) {
        if (instance == null) {
            instance = new CoreEngine(context);
        }
        return getInstance();
    }

    public synchronized static CoreEngine getInstance() {

        // Restarts ALPersistentService only when an instance exists and the service reports it is
        // not running; the returned instance may be null.
        if (ALPersistentService.isRunning() || instance == null) {
        } else {
            instance.startPersistentService();
        }
        return instance;
    }

    public Context getContext(){
        return this.context;
    }

    /*start the core service and save the on state in background*/

    public void startEngine() {
        // Runs on a new thread to keep the service start and preference commit off the caller's
        // thread; observers are added again because stopEngine clears them all.
        new Thread() {
            @Override
            public void run() {
                try {
                    startCoreService();
                    saveOnState(true);

                    ObserverHub observerHub = ObserverHub.getInstance();
                    observerHub.addObserver(checkinManager);
                    observerHub.addObserver(eventQueue);

                } catch (Exception ex) {
                    Logger.logError("ALEngine", "error when starting services: " + ex.getMessage());
                }
            }
        }.start();
    }

    public void stopEngine() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // The alarm is cancelled and the off state saved before the service stops, so
                    // isOnOrExternal already reports off during shutdown; errors are only logged.
                    cancelTimer();
                    saveOnState(false);
                    stopCoreService();
                    ObserverHub observerHub = ObserverHub.getInstance();
                    observerHub.clearObservers();
                } catch (Exception ex) {

                    Logger.logError("ALEngine", "error when stopping services: " + ex.getMessage());
                }
            }
        }.start();
    }

    protected void scheduleTimer(long repeatTime) {

        // Replaces any earlier alarm; FLAG_CANCEL_CURRENT also replaces a pending intent with the
        // same request code. The first fire is one period after now on the elapsed clock:
        // repeatTime 600000 at elapsed 5000 fires at 605000, 1205000 and so on.
        cancelTimer();

        Intent i = new Intent(context, ALCoreService.class);
        i.putExtra("action", 2);
        alarmIntent = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        long firstTime = SystemClock.elapsedRealtime();
        firstTime += repeatTime;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, repeatTime, alarmIntent);

        Logger.logInfo("ALEngine", "timer scheduled every (ms)" + repeatTime);
    }

    protected void resumeTimerIfRegistered() {
        long repeatTime = 10 * 60 * 1000L;
        long registerTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("register_time", 0L);
        Logger.logInfo("ALEngine", "@@@@@@@@@RegisterTime = " + registerTime);

        //check current registered state
        if (registerTime > 0 && isOnOrExternal()) {
            scheduleTimer(repeatTime);
        }
    }

    protected void cancelTimer() {
        // Only an alarm set by this instance's scheduleTimer can be cancelled, since that is where
        // alarmIntent is assigned.
        if (alarmIntent != null) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(alarmIntent);
            Logger.logInfo("ALEngine", "Cancel alarm timer...");
        }
    }

    private void startCoreService() {
        Intent eventServiceIntent = new Intent(context, ALCoreService.class);
        context.startService(eventServiceIntent);
    }

    private void stopCoreService() {
        // Lets the attached service release its resources before Android is asked to stop it.
        if (coreService != null) {
            coreService.teardown();
        }
        Intent eventServiceIntent = new Intent(context, ALCoreService.class);
        context.stopService(eventServiceIntent);
    }

    private void startPersistentService() {

        // Does nothing when the engine was built without a context.
        if (context != null) {
            Intent persistentServiceIntent = new Intent(context, ALPersistentService.class);
            context.startService(persistentServiceIntent);
        }
    }


    public void triggerCheckin() {
        if (coreService != null) {
            coreService.schedulePostAlarm();
        }
    }

    public RawDataStore getRawDataStore(){
        return this.rawDataStore;
    }
    private void initDatabase(Context context){

        // Opens the writable database once and hands the handle to the store for all later
        // queries; failures are logged, not thrown, so construction continues.
        try{
            this.rawDataStore = new RawDataStore(context);
            SQLiteDatabase database = this.rawDataStore.getWritableDatabase();
            rawDataStore.setDatabase(database);

            Logger.logInfo("ALEngine", "####initializeDB ");
        }
        catch (Exception ex)
        {
            Logger.logError("ALEngine", "Error when init DB: " + ex.getMessage());
        }

    }

    public StayManager getCheckinManager() {
        return checkinManager;
    }

    /**
     * @brief teardown, free resources
     */

    public void teardown() {
        // Clears the account and rows, closes the database, then drops the singleton so the next
        // getInstance(Context) builds a fresh engine.
        Logger.logInfo("ALEngine", "+++ ixnoria teardown " + Thread.currentThread().getName());
        clearOldRows();
        rawDataStore.close();
        instance = null;
    }

    /**
     * @brief enable auto checkin
     */

    public void enableAutoCheckin() {
        applyCheckinState(true);
    }

    /**
     * @param turnOn turn auto check-in on or off
     * @brief apply checkin state as on or off
     */

    public void applyCheckinState(boolean turnOn) {
        // Sends the on/off state through the sync manager with a null first argument.
        syncManager.postData(null, turnOn);
    }

    /**
     * @param appId    Application id
     * @param apiKey   apiKey when signup
     * @param listener ALEventListener callback
     * @brief Register the SDK, providing Application Id as well as its Api Key.
     */

    public void register(int appId, String apiKey, final CallbackListener listener) {

        // Both checks throw InvalidParameterException before anything is stored or sent; a key of
        // only spaces counts as empty.
        if (apiKey == null || apiKey.trim().length() == 0) {
            throw new InvalidParameterException("apiKey can not be empty");
        }
        if (listener == null) {
            throw new InvalidParameterException("ALEventListener can not be empty");
        }

        // app_id is committed before signing, so it stays saved even if the request fails.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("app_id", appId).commit();

        // The salt is the current time in ms as text; the signature is SHA-1 over the app id text,
        // the API key and this salt, and the salt is sent with it.
        String salt = String.valueOf(System.currentTimeMillis());

        try {

            String packageName = String.valueOf(appId);
            String sig = AlUtility.sha1Concat(packageName, apiKey, salt);
            Logger.logInfo("ALEngine", "Signature=" + sig + "\tAppId=" + appId
                    + "\tsalt=" + salt);

            Bundle params = new Bundle();
            params.putString("appId", packageName);
            params.putString("sig", sig);
            params.putString("salt", String.valueOf(salt));

            // On a JSON reply the account is saved before the listener is told and before
            // configuration is requested for settings.userId.
            requestClient.enqueue("/user/register/", params, "POST", new BaseCallback(listener) {
                @Override
                public void onJsonResponse(JSONObject jsonObject) throws Exception {

                    userInfo.saveFromJson(jsonObject);
                    if (callback != null) {
                        callback.onCallback(ServerCallbackType.REGISTRATION_CALLBACK, userInfo.getUid());
                    }

                    locationHandler.requestConfig(settings.userId, true);
                }
            });


        } catch (NoSuchAlgorithmException e) {
            // Hashing errors are only printed; no request is sent and the listener is never
            // called.
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * @param uid      UserId
     * @param appId    Application Id
     * @param apiKey   ApiKey when signup
     * @param listener callback for the result
     * @brief authenticate a user by uid.
     */

    public void authenticate(String uid, int appId, String apiKey, final CallbackListener listener) {


        // Unlike register, a null listener is not rejected here; the reply handler null-checks the
        // callback before use.
        if ((uid == null) || (uid.trim().length() == 0)) {
            throw new InvalidParameterException("UID can not be empty");
        }
        if (apiKey == null || apiKey.trim().length() == 0) {
            throw new InvalidParameterException("apiKey can not be empty");
        }

        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("app_id", appId).commit();

        String salt = String.valueOf(System.currentTimeMillis());

        try {

            String packageName = String.valueOf(appId);
            String sig = AlUtility.sha1Concat(packageName, apiKey, salt);
            Logger.logInfo("ALEngine", "authenticate: Signature=" + sig + "\tAppId=" + appId
                    + "\tsalt=" + salt);



            Bundle params = new Bundle();
            params.putString("uid", uid);
            params.putString("appId", packageName);
            params.putString("sig", sig);
            params.putString("salt", String.valueOf(salt));

            requestClient.enqueue("/user/authenticate/", params, "POST", new BaseCallback(listener) {
                @Override
                public void onJsonResponse(JSONObject jsonObject) throws Exception {

                    userInfo.saveFromJson(jsonObject);
                    if (callback != null) {
                        callback.onCallback(ServerCallbackType.AUTHENTICATE_CALLBACK, userInfo.getUid());
                    }

                    locationHandler.requestConfig(settings.userId, true);
                    // Recorded only after a JSON reply has been handled.
                    lastAuthTime = System.currentTimeMillis();
                }
            });

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    public String getSessionToken() {
        // Returns an empty string when the engine was built without a context.
        return userInfo != null ? userInfo.getUid() : "";
    }

    /**
     * @brief clear old data
     */

    public void clearOldRows() {

        // Resets the account, then deletes every stored row and empties the RAM cache; any
        // exception is ignored, so teardown still goes on to close the database.
        try {
            userInfo.resetAccount();
            if (rawDataStore != null) {
                int deletedRows = rawDataStore.deleteAllRows();
                rawDataStore.clearCache();
                Logger.logInfo("ALEngine", new StringBuilder(String.valueOf(deletedRows)).append(" rows deleted.").toString());
            }
        } catch (Exception ex) {

        }
    }

    /**
     * @param location Location provided by 3rd party library
     * @brief If location provided by 3rd party apis, using this to let the SDK be aware of the external location.
     */
    public void onExternalLocation(Location location) {
        // Without an attached service the location is dropped, not queued.
        if (coreService != null) {
            coreService.sendExternalLocation(location);
            Logger.logInfo("ALEngine", "got external location: (" + location.getLatitude()
                    + "," + location.getLongitude() + "," + location.getAccuracy() + "):" + location.getProvider());
        }
    }

    public void startAutoCheckin(boolean fromExternalLocation) {
        /*if the core service is running, start auto checkin there; otherwise only set the start flag*/

        if (coreService != null) {
            Logger.logInfo("ALEngine", "start auto checkin " + Boolean.toString(fromExternalLocation));
            coreService.startAutoCheckinDefault(fromExternalLocation);
        } else {
            Logger.logInfo("ALEngine", "set start flag auto checkin");
            ALCoreService.requestAutoCheckin();
        }
    }

    /*Stop auto checkin mechanism*/
    public void stopAutoCheckin() {

        // Without an attached service this only logs.
        if (coreService != null) {
            Logger.logInfo("ALEngine", "Stop auto-check-in");
            coreService.stopAutoCheckin();
        } else {
            Logger.logInfo("ALEngine", "Cannot stop auto-check-in before service is stareted.");
        }

    }

    public boolean isOnOrExternal() {
        boolean ret = false;

        // The first call with state 0 reads the stored value, caches it and runs syncState; later
        // calls answer from the cache. For example, stored true while logged in with autoCheckinOn
        // false makes syncState call startEngine.
        if (registrationState > 0) {
            ret = true;
        } else if (registrationState < 0) {
            ret = false;
        } else {
            ret = prefs.getBoolean(EXTERNAL_LOCATION, false);
            setState(ret);
            syncState();
        }

        return ret;
    }


    private void saveOnState(boolean state) {

        // Updates the field, the cached state and both preference keys, the two keys in a single
        // commit.
        autoCheckinOn = state;
        setState(autoCheckinOn);
        prefs.edit().putBoolean(EXTERNAL_LOCATION, state).
                putBoolean("PREF_AUTO_REBOOT_ON", state).commit();

    }

    private void setState(boolean state) {

        if (state == true) {
            registrationState = 1;
        } else {
            registrationState = -1;
        }
    }

    /*sync state with user registered state*/
    protected void syncState() {

        // Logged out: a stored on state leads to stopEngine. Logged in: a stored state that
        // differs from autoCheckinOn starts or stops the engine, whose saveOnState brings field
        // and preference back in line.
        boolean stateInSetting = prefs.getBoolean(EXTERNAL_LOCATION, false);

        if (settings.isLoggedIn() == false) {
            if (stateInSetting == true) {//sync to off
                prefs.edit().putBoolean(EXTERNAL_LOCATION, false);
                stopEngine();
            }
        } else {
            if (stateInSetting != autoCheckinOn) {//not synced, need to sync state
                if (stateInSetting == true) {//sync to start
                    startEngine();
                } else {//sync to stop
                    stopEngine();
                }
            }
        }

    }
}
