/*
 * Listens for the connectivity-change broadcast and, for each one, gathers network details from
 * the intent extras and from live ConnectivityManager queries before passing them all to one
 * listener. The ConnectivityManager is fetched once in the constructor and reused by the receiver.
 * As in the other monitors, the listener field doubles as the started flag: start() sets it and
 * registers, and stop() unregisters and clears it only if it is set.
 */
package com.ixnoria.sdk.device.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.ixnoria.sdk.device.state.ConnectivityState;

/**
 * Connectivity monitor uses {@link ConnectivityManager#CONNECTIVITY_ACTION} under the hood.
 *
 * <p>The main difference is that it doesn't rely on action string, instead it reads the
 * {@link NetworkInfo} object's value.
 */
public class ConnectivityMonitor {

    public static final String TAG = ConnectivityState.class.getSimpleName();

    private Context context;

    private ConnectivityManager connectivityManager;

    private ConnectivityReceiver receiver = new ConnectivityReceiver();
    private ConnectivityListener listener;

    public ConnectivityMonitor(Context context) {
        if (context== null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }

        this.context = context;
        // Fetched once here; the receiver asks it for the triggering network and the active
        // network on each broadcast.
        this.connectivityManager = (ConnectivityManager)
                this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void start(ConnectivityListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener cannot be null.");
        }

        this.listener = listener;

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(receiver, filter);
    }

    public void stop() {
        if (listener != null) {
            context.unregisterReceiver(receiver);
            listener = null;
        }
    }

    private class ConnectivityReceiver extends BroadcastReceiver {

        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo triggerNetwork = null;
            // Below API 17 the network type is not read, so the listener gets a null trigger
            // network. Otherwise the type extra (-1 when missing) is resolved through the manager,
            // so the NetworkInfo reflects the state at receive time rather than a copy stored in
            // the intent.
            if (Build.VERSION.SDK_INT >= 17) {
                int type = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE,
                        -1);
                triggerNetwork = connectivityManager.getNetworkInfo(type);
            }

            // Read straight from the intent; it is null when the broadcast carries no other
            // network.
            NetworkInfo otherNetwork = (NetworkInfo) intent.getParcelableExtra(
                    ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
            // Queried live; it may be null when no network is active.
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

            // Boolean extras default to false when absent; the string extras below are null when
            // absent.
            boolean isFailover = intent.getBooleanExtra(
                    ConnectivityManager.EXTRA_IS_FAILOVER,
                    false);

            boolean noConnectivity = intent.getBooleanExtra(
                    ConnectivityManager.EXTRA_NO_CONNECTIVITY,
                    false);

            String reason = intent.getStringExtra(
                    ConnectivityManager.EXTRA_REASON);

            String extra = intent.getStringExtra(
                    ConnectivityManager.EXTRA_EXTRA_INFO);

            // The listener receives extra before reason, the reverse of the order in which they
            // are read above.
            listener.onConnectivityChanged(triggerNetwork, otherNetwork, activeNetwork,
                    isFailover, noConnectivity, extra, reason);
        }
    }

    public static interface ConnectivityListener {
        void onConnectivityChanged(NetworkInfo triggerNetwork,
                                   NetworkInfo otherNetwork,
                                   NetworkInfo activeNetwork,
                                   boolean isFailover, boolean noConnectivity,
                                   String extra, String reason);
    }
}
