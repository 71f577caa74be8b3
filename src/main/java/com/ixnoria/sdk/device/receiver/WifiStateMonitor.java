/*
 * Listens for the wifi-state-changed broadcast, converts the integer state in the intent to a
 * WifiStateValue through WifiStates, and hands it to one listener. start() stores the listener and
 * registers the receiver. stop() unregisters and clears the listener only if it was set, so a
 * stop() before start() does nothing.
 */
package com.ixnoria.sdk.device.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.ixnoria.sdk.device.state.WifiStates;
import com.ixnoria.sdk.device.state.WifiStates.WifiStateValue;

/**
 * Wifi state monitor uses {@link WifiManager#WIFI_STATE_CHANGED_ACTION} under the hood.
 */
public class WifiStateMonitor {

    public static final String TAG = WifiStateMonitor.class.getSimpleName();

    private final Context context;

    private WifiStateListener listener;
    private WifiStateReceiver receiver = new WifiStateReceiver();

    public WifiStateMonitor(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }

        this.context = context;
    }

    public void start(WifiStateListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener cannot be null.");
        }

        this.listener = listener;
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        context.registerReceiver(this.receiver, filter);
    }

    public void stop() {
        if (this.listener != null) {
            context.unregisterReceiver(this.receiver);
            listener = null;
        }
    }

    private class WifiStateReceiver extends BroadcastReceiver {

        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // A missing state extra defaults to WIFI_STATE_UNKNOWN, and any value outside the
                // four known states also becomes UNKNOWN, so the listener never receives null.
                WifiStateValue state = WifiStates.fromWifiState(
                        intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
                listener.onWifiStateChanged(state);
            }
        }
    }

    public interface WifiStateListener {
        void onWifiStateChanged(WifiStateValue wifiState);
    }
}
