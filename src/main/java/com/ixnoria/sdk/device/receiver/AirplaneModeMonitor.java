/*
 * Wraps a broadcast receiver for the airplane-mode-changed action and forwards the new on/off flag
 * to one listener. start() stores the listener and then registers the receiver. stop() unregisters
 * only when a listener is set, so the listener field doubles as the started flag.
 */
package com.ixnoria.sdk.device.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Broadcast receiver that monitors airplane mode change.
 */
public class AirplaneModeMonitor {

    public static final String TAG = AirplaneModeMonitor.class.getSimpleName();

    private Context context;
    private AirplaneModeReceiver receiver = new AirplaneModeReceiver();
    private AirplaneModeListener listener;

    public AirplaneModeMonitor(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null.");
        }
        this.context = context;
    }

    public void start(AirplaneModeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null.");
        }

        this.listener = listener;

        IntentFilter filter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        context.registerReceiver(this.receiver, filter);
    }

    public void stop() {
        if (listener != null) {
            context.unregisterReceiver(receiver);
            listener = null;
        }
    }

    private class AirplaneModeReceiver extends BroadcastReceiver {

        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
                // The "state" extra carries the new mode; a missing extra is read as off.
                boolean isAirplaneModeOn = intent.getBooleanExtra("state", false);
                // The listener is set in start() before registration and cleared in stop() after
                // unregistering, so it is set whenever this runs.
                listener.onAirplaneModeChanged(isAirplaneModeOn);
            }

        }
    }

    public static interface AirplaneModeListener {
        void onAirplaneModeChanged(boolean isAirplaneModeOn);
    }
}
