/*
 * Stand-in for the location SDK (com.amap.api.location), the maker's own SDK.
 * Own code, written from the app's calls: asks Android's LocationManager for
 * updates and hands each fix on as an AMapLocation. The SDK's own network provider ("lbs") is
 * served by the best enabled Android provider (network, then GPS, then passive); where there is
 * none, no fix comes.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationManagerProxy {

    private final LocationManager locationManager;
    private final Map<AMapLocationListener, LocationListener> listeners =
            new HashMap<AMapLocationListener, LocationListener>();

    private LocationManagerProxy(Context context) {
        locationManager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy(context);
    }

    public void requestLocationUpdates(String provider, long minTime, float minDistance,
            final AMapLocationListener listener) {
        String androidProvider = androidProvider(provider);
        if (locationManager == null || androidProvider == null) {
            return;
        }
        removeUpdates(listener);
        LocationListener forward = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(new AMapLocation(location));
            }

            @Override
            public void onStatusChanged(String p, int status, Bundle extras) {
                listener.onStatusChanged(p, status, extras);
            }

            @Override
            public void onProviderEnabled(String p) {
                listener.onProviderEnabled(p);
            }

            @Override
            public void onProviderDisabled(String p) {
                listener.onProviderDisabled(p);
            }
        };
        try {
            locationManager.requestLocationUpdates(androidProvider, minTime, minDistance, forward,
                    Looper.getMainLooper());
            listeners.put(listener, forward);
        } catch (SecurityException | IllegalArgumentException e) {
            // No permission or no such provider: no fixes.
        }
    }

    public void removeUpdates(AMapLocationListener listener) {
        LocationListener forward = listeners.remove(listener);
        if (forward != null) {
            locationManager.removeUpdates(forward);
        }
    }

    /** Stops every update this proxy asked for. */
    public void destory() {
        for (LocationListener forward : listeners.values()) {
            locationManager.removeUpdates(forward);
        }
        listeners.clear();
    }

    private String androidProvider(String provider) {
        if (locationManager == null) {
            return null;
        }
        List<String> enabled = locationManager.getProviders(true);
        if (!"lbs".equals(provider)) {
            return enabled.contains(provider) ? provider : null;
        }
        String[] order = { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER,
                LocationManager.PASSIVE_PROVIDER };
        for (String p : order) {
            if (enabled.contains(p)) {
                return p;
            }
        }
        return null;
    }
}
