package com.ixnoria.sdk.listeners;

import com.ixnoria.sdk.model.Stay2;

/**
 * The interface client implements when they want to be notified about stay changes
 * 
 */
public interface StayListener {

    /**
     * A callback method when anchor location changed.
     * @param latitude latitude of anchor location
     * @param longitude longitude of anchor location
     */
    void onLocationUpdate(double latitude, double longitude);

    /**
     * A callback method when previous stay has been updated or a new stay has been added.
     * @param stay the updated stay
     */
    void onStayUpdate(Stay2 stay);

    /**
     * A callback method when raw location changed.
     * @param latitude latitude of raw location
     * @param longitude longitude of raw location
     */
    void onRawLocationUpdate(double latitude, double longitude);
}
