package com.ixnoria.sdk.listeners;

import com.ixnoria.sdk.model.MotionState;

/**
 * 
 * <p>
 * The interface client implements when they want to be notified about motion state changes
 * </p>
 * 
 */
public interface MotionStateListener {

    /**
     * A callback method when MotionState change happens, This method will be called with previous motion state, and new motion state
     */
    public void onMotionStateChanged(MotionState lastMotionState, MotionState newMotionState);
}
