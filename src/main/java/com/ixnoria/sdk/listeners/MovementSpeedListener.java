package com.ixnoria.sdk.listeners;

import com.ixnoria.sdk.model.MovementSpeed;

/**
 * 
 * <p>
 * The interface client implements when they want to be notified about activity movement changes
 * </p>
 * 
 */
public interface MovementSpeedListener {

    /**
     * A callback method when MovementSpeed change happens, This method will be called with previous movement speed, and new movement speed
     */
    public void onMovementSpeedChanged(MovementSpeed lastMovementSpeed, MovementSpeed newMovementSpeed);
}
