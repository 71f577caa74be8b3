/*
 * Reports changes of the location mode setting, with create() choosing the implementation by API
 * level. Below API 19, the legacy variant only checks its arguments and never registers anything,
 * so its listener is never called. From API 19, the other variant registers a receiver for the
 * mode-changed action and calls the listener's no-argument callback. Both variants reject a null
 * context and a null listener.
 */
package com.ixnoria.sdk.device.receiver;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;

public abstract class LocationModeMonitor {

    public static final String TAG = LocationModeMonitor.class.getSimpleName();

    ////////////////////////////////////////
    // Static Methods.
    ////////////////////////////////////////
    public static LocationModeMonitor create(Context context) {
        // On API 18 and lower the legacy variant is returned, so no location mode change is ever
        // reported there; API 19 and above get the receiver-based variant.
        return Build.VERSION.SDK_INT < 19 ?
                new LegacyLocationModeMonitor(context) :
                new KitKatLocationModeMonitor(context);
    }

    /**
     * The base class holds no state; each subclass keeps its own context and listener.
     */
    protected LocationModeMonitor() {
    }


    ////////////////////////////////////////
    // LocationMode Monitors.
    ////////////////////////////////////////
    public abstract void start(LocationModeListener listener);
    public abstract void stop();

    /**
     * Legacy monitor does nothing!
     */
    private static class LegacyLocationModeMonitor extends LocationModeMonitor {
        /**
         * The context is checked but not kept, because this variant never registers a receiver.
         */
        public LegacyLocationModeMonitor(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null.");
            }
        }

        @Override
        public void start(LocationModeListener listener) {
            // Validates the listener the same way as the KitKat variant, so a null listener fails
            // on every API level, but nothing is stored or registered.
            if (listener == null) {
                throw new IllegalArgumentException("listener cannot be null.");
            }
        }

        @Override
        public void stop() {
            // does nothing
        }

    }

    /**
     * Matches create(), which builds this class only on API 19 and above.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static class KitKatLocationModeMonitor extends LocationModeMonitor {

        private Context context;
        private LocationModeReceiver receiver = new LocationModeReceiver();
        private LocationModeListener listener;

        public KitKatLocationModeMonitor(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null.");
            }

            this.context = context;
        }

        @Override
        public void start(LocationModeListener listener) {
            if (listener == null) {
                throw new IllegalArgumentException("listener cannot be null.");
            }

            this.listener = listener;

            IntentFilter filter = new IntentFilter(LocationManager.MODE_CHANGED_ACTION);
            context.registerReceiver(receiver, filter);
        }

        @Override
        public void stop() {
            // listener marks whether the receiver is registered, so stop() without start() skips
            // unregistering.
            if (listener != null) {
                context.unregisterReceiver(receiver);
                listener = null;
            }
        }

        private class LocationModeReceiver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(LocationManager.MODE_CHANGED_ACTION)) {
                    // The callback carries no value; DeviceMonitor reads the new mode itself
                    // through SettingsState.
                    listener.onLocationModeChanged();
                }
            }
        }

    }

    public static interface LocationModeListener {
        void onLocationModeChanged();
    }
}
