package com.ixnoria.sdk.core;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.ixnoria.sdk.logging.Logger;

/**
 * The APS task: asks for a network position outside the regular network updates and hands it to
 * the network listener. Run through scheduler.checkAndReset() on the APS worker.
 */
public class AlarmHandler {

    private static final String TAG = "ALAlarmHandler";

    private final ALCoreService service;
    public final Scheduler scheduler = new Scheduler();

    public AlarmHandler(ALCoreService service) {
        this.service = service;
    }

    public class Scheduler {
        /**
         * Runs the task now.
         */
        public void checkAndReset() {
            LocationManager lm = service.getLocationManager();
            try {
                lm.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, singleUpdate, Looper.getMainLooper());
            } catch (Exception e) {
                Logger.logError(TAG, "aps request failed: " + e.getMessage());
            }
        }
    }

    private final LocationListener singleUpdate = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            service.networkListener.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };
}
