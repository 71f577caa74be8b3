package com.ixnoria.sdk.listeners;

import android.location.Location;

/**
 * 
 * <p>
 * The interface client implements when they want to be notified about location changes
 * </p>
 * 
 */
public interface LocationChangeListener {

    /**
     * A callback method when location change happens, This method will be called with previous location, and new
     * location
     */
    public void onLocationChanged(Location lastLocation, Location newLocation);
}
