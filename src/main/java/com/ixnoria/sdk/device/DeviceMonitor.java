/*
 * Records device settings and connectivity as timestamped events through
 * ArrivalTracker.logEventWithExtra, first as a snapshot and then on each change. The constructor
 * builds five receiver-based monitors. start() writes the current state once through
 * saveCurrentState() and then registers each monitor with its own listener, whose callback funnels
 * into the matching save method. The provider and wifi listeners also ask SettingsState for a
 * requirement string and forward it to PlaceEventBroadcaster when it is non-empty. stop()
 * unregisters the monitors again.
 */
package com.ixnoria.sdk.device;

import android.content.Context;
import android.net.NetworkInfo;

import com.ixnoria.sdk.core.ArrivalTracker;
import com.ixnoria.sdk.core.ArrivalTracker.MotionType;
import com.ixnoria.sdk.core.model.PlaceEventBroadcaster;
import com.ixnoria.sdk.device.receiver.AirplaneModeMonitor;
import com.ixnoria.sdk.device.receiver.ConnectivityMonitor;
import com.ixnoria.sdk.device.receiver.LocationModeMonitor;
import com.ixnoria.sdk.device.receiver.ProviderMonitor;
import com.ixnoria.sdk.device.receiver.WifiStateMonitor;
import com.ixnoria.sdk.device.state.ConnectivityState;
import com.ixnoria.sdk.device.state.SettingsState;
import com.ixnoria.sdk.device.state.WifiState;
import com.ixnoria.sdk.device.state.WifiStates;
import com.ixnoria.sdk.device.state.WifiStates.WifiStateValue;
import com.ixnoria.sdk.logging.Logger;

import java.util.Locale;

// All timestamps are returned in milliseconds since 1970/1/1.
public class DeviceMonitor {

    /**
     * Shared by every monitor and state query; all the monitors register their receivers on this
     * context.
     */
    private Context context;

    public static final String TAG = DeviceMonitor.class.getSimpleName();

    private AirplaneModeMonitor airplaneModeMonitor;
    private ConnectivityMonitor connectivityMonitor;
    private LocationModeMonitor locationModeMonitor;
    private ProviderMonitor providerMonitor;
    private WifiStateMonitor wifiStateMonitor;


    /**
     * The new flag comes from the broadcast itself, not from a fresh settings read.
     */
    private AirplaneModeMonitor.AirplaneModeListener airplaneModeListener = new AirplaneModeMonitor.AirplaneModeListener() {

        @Override
        public void onAirplaneModeChanged(boolean isOn) {
            Logger.logInfo(TAG, "[dev_context] [onChanged] Airplane Mode");
            saveAirplaneMode(isOn);
        }

    };





    private ConnectivityMonitor.ConnectivityListener connectivityListener
            = new ConnectivityMonitor.ConnectivityListener() {
        @Override
        public void onConnectivityChanged(
                NetworkInfo triggerNetwork, NetworkInfo otherNetwork, NetworkInfo activeNetwork,
                boolean isFailover, boolean noConnectivity, String extra, String reason) {

            // Saves only when the network that triggered the broadcast is connected, connecting or
            // no longer available. A triggering network that is disconnected yet still available
            // is only logged as "something else" and not saved.
            if (triggerNetwork != null && (triggerNetwork.isConnectedOrConnecting() || !triggerNetwork.isAvailable())) {
                // connectivity changed!
                Logger.logInfo(TAG, "[dev_context] [onChanged] Connectivity ");
                saveConnectivity(triggerNetwork);
            } else if (triggerNetwork == null) {
                // Below API 17, ConnectivityMonitor always passes a null trigger network, so on
                // those levels connectivity changes are only logged, never saved.
                Logger.logInfo(TAG, "[dev_context] [onChanged] Connectivity (triggerNetwork is null).");
            } else {
                Logger.logInfo(TAG, "[dev_context] [onChanged] Connectivity (something else): " + triggerNetwork.toString());
            }

        }
    };








    private LocationModeMonitor.LocationModeListener locationModeListener
            = new LocationModeMonitor.LocationModeListener() {

        @Override
        public void onLocationModeChanged() {
            Logger.logInfo(TAG, "[dev_context] [onChanged] Location Mode");
            saveLocationMode();
        }
    };





    // For Provider Monitor (LP)
    private ProviderMonitor.ProviderListener providerListener = new ProviderMonitor.ProviderListener() {

        @Override
        public void onProviderChanged() {
            Logger.logInfo(TAG, "[dev_context] [onChanged] Location Provider");
            // The provider list is saved first; then an empty requirement means the network
            // provider is enabled and nothing is broadcast, while "postKitKat" or "preKitKat" is
            // sent to notifySystemLbs.
            saveLocationProviders();
            String intentForSDK = SettingsState
        			.getLocationProviderRequirement(context);
        	Logger.logInfo(TAG, "SDK Intent:" + intentForSDK);
        	if (!intentForSDK.equalsIgnoreCase(""))
        		PlaceEventBroadcaster.getInstance().notifySystemLbs(intentForSDK);

        }

    };






    private WifiStateMonitor.WifiStateListener wifiStateListener
            = new WifiStateMonitor.WifiStateListener() {
        @Override
        public void onWifiStateChanged(WifiStateValue wifiState) {
            Logger.logInfo(TAG, String.format(
                    "[dev_context] [wifi] [onChanged] state=%s", wifiState.name()));
            // The requirement is read from live settings rather than from wifiState, so a
            // DISABLING broadcast can still yield an empty string. Non-empty values ("needWifiOn"
            // below API 18, "needWifiScanAvailable" otherwise) go to notifySystemWifi.
            saveWifiState(wifiState);
        	String intentForSDK = SettingsState
        			.getWifiRequirement(context);
        	Logger.logInfo(TAG, "SDK Intent:" + intentForSDK);
        	if (!intentForSDK.equalsIgnoreCase(""))
        		PlaceEventBroadcaster.getInstance().notifySystemWifi(intentForSDK);

        }
    };


    /**
     * Only builds the monitors; no receiver is registered until start(). Below API 19,
     * LocationModeMonitor.create returns a variant that never reports anything.
     */
    public DeviceMonitor(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }

        this.context = context;

        airplaneModeMonitor = new AirplaneModeMonitor(this.context);
        connectivityMonitor = new ConnectivityMonitor(this.context);
        locationModeMonitor = LocationModeMonitor.create(this.context);
        providerMonitor = new ProviderMonitor(this.context);
        wifiStateMonitor = new WifiStateMonitor(this.context);
    }

    public void start() {
        Logger.logInfo(TAG, "[dev_context] Start device monitor.");

        // The snapshot is written before any receiver is registered, so the state at start is
        // recorded even if no broadcast ever arrives.
        saveCurrentState();

        // Airplane mode.
        airplaneModeMonitor.start(airplaneModeListener);

        // Connectivity type.
        connectivityMonitor.start(connectivityListener);

        // Location mode.
        locationModeMonitor.start(locationModeListener);

        // Location provider.
        providerMonitor.start(providerListener);

        // Wifi state.
        wifiStateMonitor.start(wifiStateListener);
    
    }

    /**
     * Each monitor's stop() does nothing unless it was started, so calling this before start() or
     * twice never unregisters a receiver that is not registered.
     */
    public void stop() {
        Logger.logInfo(TAG, "[dev_context] Stop device monitor.");

        // Stop all monitors.
        airplaneModeMonitor.stop();
        connectivityMonitor.stop();
        locationModeMonitor.stop();
        providerMonitor.stop();
        wifiStateMonitor.stop();
    }

    private void saveCurrentState() {
        Logger.logInfo(TAG, "[dev_context] save current state.");

        // Airplane mode.
        saveAirplaneMode(SettingsState.isAirplaneModeOn(context));

        // Connectivity type.
        saveConnectivity(ConnectivityState.getActiveNetworkInfo(context));

        // Location mode.
        saveLocationMode();

        // Location provider.
        saveLocationProviders();

        // Wifi state.
        saveWifiState(WifiStates.getWifiStateValue(context));
    }

    private void saveAirplaneMode(boolean isOn) {
        String mode = isOn ? "on" : "off";
        Logger.logInfo(TAG, "[dev_context] save Airplane Mode (AM) : " + mode);
        ArrivalTracker.logEventWithExtra(currentTimeMillis(), MotionType.AM, mode);
    }

    private void saveConnectivity(NetworkInfo info) {
        // Each field falls back to "N/A" when no network is given. For example, with no active
        // network at start, mobile data reported off and airplane mode on, the saved value is
        // "N/A,N/A,N/A,false,true".
        final String typeSubtype = info != null ? info.getTypeName() + ":" + info.getSubtypeName() : "N/A";
        final String extraInfo = info != null ? info.getExtraInfo() : "N/A";
        final String state = info != null ? info.getState().name() : "N/A";

        // Mobile data and airplane mode are read fresh here rather than taken from the broadcast,
        // so the record carries the settings current at save time.
        boolean isMobileDataEnabled = ConnectivityState.isMobileDataEnabled(context);

        // get airplane mode
        boolean isAirplaneModeOn = SettingsState.isAirplaneModeOn(context);

        // Five comma-joined fields: "type:subtype,extra,STATE,mobileData,airplane". A null extra
        // info prints as "null".
        String value = String.format("%s,%s,%s,%b,%b",
                typeSubtype, extraInfo, state, isMobileDataEnabled, isAirplaneModeOn);
        Logger.logInfo(TAG, "[dev_context] save Connectivity (C) : " + value);
        ArrivalTracker.logEventWithExtra(currentTimeMillis(), MotionType.C, value);
    }

    private void saveLocationMode() {
        // Below API 19 this is always "unsupported".
        String mode = SettingsState.getLocationModeName(context);
        Logger.logInfo(TAG, "[dev_context] save Location Mode (LM) : " + mode);
        ArrivalTracker.logEventWithExtra(currentTimeMillis(), MotionType.LM, mode);
    }

    private void saveLocationProviders() {
        StringBuilder builder = new StringBuilder();
        // Builds one "name=bool," entry per provider, keeping the trailing comma, e.g.
        // "gps=false,network=true,". An empty provider list saves an empty string.
        for (String provider : providerMonitor.getAllProviders()) {
            boolean isEnabled = providerMonitor.isProviderEnabled(provider);
            builder.append(String.format("%s=%b,", provider, isEnabled));
        }
        Logger.logInfo(TAG, "[dev_context] save Location Provider (LP) : " + builder.toString());
        ArrivalTracker.logEventWithExtra(currentTimeMillis(), MotionType.LP, builder.toString());
    }

    private void saveWifiState(WifiStateValue state) {
        // Locale.US keeps the lower-casing independent of the device language. The value is e.g.
        // "enabled,false", and the scan flag is always false below API 18.
        String stateText = state.name().toLowerCase(Locale.US);
        String value = stateText + ',' + WifiState.isScanAlwaysAvailable(context);
        Logger.logInfo(TAG, String.format("[dev_context] save Wifi State (WI) : %s", value));
        ArrivalTracker.logEventWithExtra(currentTimeMillis(), MotionType.WI, value);
    }

    /**
     * Single source of event timestamps: wall-clock milliseconds.
     */
    private long currentTimeMillis() {
        return System.currentTimeMillis();
    }


}
