package com.ixnoria.sdk.model;

/**
 * 
 * <p>
 * It specifies the potential movement speed of a user, based the MotionState changes.
 * </p>
 * 
 *           
 * UNKNOWN        : No movement notification. The motion state may be WALKING but we don't know how fast. 
 * NOT_MOVING     : User stands still or only has micro-movements
 * SLOW_MOVING    : User is walking or running.
 * FAST_MOVING    : User is traveling in vehicles like cars, buses or subway trains. 
 *           
 * 
 */
public enum MovementSpeed {
    
    /**
     * MotionTracker maps movement payload codes 0 to 3 onto these constants in this order; UNKNOWN
     * is its start value.
     */
    UNKNOWN,
    NOT_MOVING,
    SLOW_MOVING, 
    FAST_MOVING;
}
