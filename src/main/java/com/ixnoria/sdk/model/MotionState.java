package com.ixnoria.sdk.model;

/**
 * 
 * <p>
 * It specifies the type of motions, supported by SDK
 * </p>
 * 
 * 
 * STATIONARY        : No movement detected. 
 * WALKING           : User in walking mode.
 * MICROMOVEMENT     : Unexpected small movement detected. 
 * NODATA            : No motion data available.
 * BIGMOVEMENT       : Steps larger than walking or in some vehicles.
 * 
 */
public enum MotionState {
    /**
     * MotionTracker maps motion payload codes 0 to 4 onto these constants in this order.
     */
    STATIONARY, 
    WALKING, 
    MICROMOVEMENT, 
    NODATA, 
    BIGMOVEMENT
};
