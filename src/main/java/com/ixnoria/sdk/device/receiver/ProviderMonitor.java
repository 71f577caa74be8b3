/*
 * Watches the location-providers-changed broadcast and notifies one listener. It also exposes the
 * LocationManager's provider list and each provider's enabled flag, so the owner can read the new
 * state after a notification. The LocationManager is fetched once in the constructor. start() and
 * stop() register and unregister the receiver, with the listener field marking whether it is
 * registered.
 */
package com.ixnoria.sdk.device.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import java.util.List;

public class ProviderMonitor {

    public static final String TAG = ProviderMonitor.class.getSimpleName();

    private Context context;

    private LocationManager locationManager;

    private ProviderReceiver receiver = new ProviderReceiver();
    private ProviderListener listener;

    public ProviderMonitor(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }

        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void start(ProviderListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null.");
        }

        this.listener = listener;

        IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        context.registerReceiver(this.receiver, filter);
    }

    public void stop() {
        if (listener != null) {
            context.unregisterReceiver(receiver);
            listener = null;
        }
    }

    /**
     * Lists each provider the LocationManager knows, enabled or not; DeviceMonitor pairs each one
     * with isProviderEnabled.
     */
    public List<String> getAllProviders() {
        return locationManager.getAllProviders();
    }

    public boolean isProviderEnabled(String provider) {
        return locationManager.isProviderEnabled(provider);
    }

    private class ProviderReceiver extends BroadcastReceiver {

        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                // No provider details are passed; the listener has to query getAllProviders and
                // isProviderEnabled.
                listener.onProviderChanged();
            }

        }
    }

    public static interface ProviderListener {
        void onProviderChanged();
    }
}
