/*
 * Wraps a single CoreEngine in a singleton that is created on first use, and passes engine calls
 * through to it. It also keeps the chosen server domain in default shared preferences. getInstance
 * builds the facade on the first call, which fetches the engine for the given context and pushes
 * the stored domain to ApiClient, so API calls use the saved domain before anyone calls setDomain.
 * setDomain saves the domain and updates ApiClient at once.
 */
package com.ixnoria.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixnoria.sdk.listeners.CallbackListener;
import com.ixnoria.sdk.stay.StayManager;
import com.ixnoria.sdk.logging.Logger;
import com.ixnoria.sdk.network.ApiClient;

import java.security.InvalidParameterException;

public class EngineFacade {
    private final static String TAG = EngineFacade.class.getSimpleName();

    private static EngineFacade instance = null;
    private CoreEngine engine = null;
    private Context context = null;


    /**
     * Stored by ordinal, so adding, removing or reordering constants changes which domain a saved
     * value maps back to.
     */
    public enum ServerDomain {
        NONE_CLUSTER,
        AMAP_CLUSTER,
        A_CLUSTER,
        B_CLUSTER,
        C_CLUSTER,
        D_CLUSTER,
        E_CLUSTER,
        WWW_CLUSTER,
        DEV_CLUSTER
    }


    private EngineFacade(Context context) {
        this.context = context;
        this.engine = CoreEngine.getInstance(context);
    }

    public void setDomain(ServerDomain serverDomain) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor prefsEditor = prefs.edit();
        // commit writes synchronously, so a getDomain call right after this sees the new ordinal.
        prefsEditor.putInt("IXNORIA_DOMAIN", serverDomain.ordinal()).commit();

        Logger.logInfo(TAG, "setDomain called");


        ApiClient.setDomain(serverDomain);
    }

    public ServerDomain getDomain() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // With nothing stored this falls back to NONE_CLUSTER, and the stored int is used directly
        // as an index into values().
        int domainOrdinal = prefs.getInt("IXNORIA_DOMAIN", ServerDomain.NONE_CLUSTER.ordinal());

        return ServerDomain.values()[domainOrdinal];
    }

    private void applyDomain() {
        ServerDomain serverDomain = getDomain();

        ApiClient.setDomain(serverDomain);
    }

    static public synchronized EngineFacade getInstance(Context context)
            throws InvalidParameterException {
        if (context == null) {
            throw new InvalidParameterException("context is null");
        }

        // Only the first call builds the facade and keeps its context; later calls return the same
        // instance and ignore the context they pass, though a null one still throws above.
        if (instance == null) {
            instance = new EngineFacade(context);

            instance.applyDomain();
        }

        return instance;
    }

    /**
     * Returns null until getInstance has succeeded once, so callers without a Context must check
     * the result.
     */
    static public synchronized EngineFacade getExistingInstance() {
        return instance;
    }

    public void startEngine() {
        this.engine.startEngine();
    }

    public void stopEngine() {
        this.engine.stopEngine();
    }

    public void startAutoCheckin() {
        startAutoCheckinFromExternal(true);
    }

    public void startAutoCheckinFromExternal(boolean realtime) {
        Logger.logInfoWithThread(TAG, "[autocheckin] [Old.startAutoCheckin] start from external.");
        Logger.logInfo(TAG, "[autocheckin] realtime flag " + Boolean.toString(realtime));

        // Index 0 is this method, so index 1 is its caller; when called through startAutoCheckin,
        // the logged caller is EngineFacade.startAutoCheckin rather than the app code above it.
        final StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        String classname = stackTrace[1].getClassName();
        String methodname = stackTrace[1].getMethodName();
        String trace = String.format("[autocheckin] [Old.startAutoCheckin] %s.%s", classname,
                methodname);
        Logger.logInfo(TAG, trace);
        this.engine.startAutoCheckin(realtime);
    }

    public void stopAutoCheckin() {
        if (this.engine != null) {
            Logger.logInfo(TAG, String.format("[autocheckin] [stopAutoCheckin] stop from external."));
            this.engine.stopAutoCheckin();
        } else {
            Logger.logInfo(TAG, String.format("[autocheckin] [stopAutoCheckin] engine not available."));
        }
    }

    public StayManager getEngineState() {
        return this.engine.getCheckinManager();
    }

    public boolean isEngineReady() {
        return this.engine.isOnOrExternal();
    }

    public void resetEngine() {
        this.engine.teardown();
    }

    public void startEngineForced() {
        this.engine.applyCheckinState(true);
    }

    public void submitRequest(int requestType, String requestParams, CallbackListener listener) {
        this.engine.register(requestType, requestParams, listener);
    }

    public void submitRequestWithParams(String requestParams, int requestType, String str1,
                                        CallbackListener listener) {
        this.engine.authenticate(requestParams, requestType, str1, listener);
    }

    public String getEngineInfo() {
        return this.engine.getSessionToken();
    }

    public void releaseEngine() {
        this.engine.clearOldRows();
    }

    /**
     * Called by the app once, when its first stays have come back from the server; the engine
     * keeps running as it is.
     */
    public void onFirstStayLoaded() {
    }

}
