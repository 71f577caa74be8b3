package com.ixnoria.sdk.stay;

import java.util.Observable;
import java.util.Observer;

import com.ixnoria.sdk.core.model.EventType;
import com.ixnoria.sdk.core.model.TypedEvent;
import com.ixnoria.sdk.listeners.MotionStateListener;
import com.ixnoria.sdk.listeners.MovementSpeedListener;
import com.ixnoria.sdk.model.MotionState;
import com.ixnoria.sdk.model.MovementSpeed;

/**
 * 
 * <p>
 * This class provides capability of tracking motion state
 * </p>
 * 
 * <p>
 * SDK internal use only
 * </p>
 * 
 */
public class MotionTracker implements Observer {

    /**
     * Fields are volatile so readers on other threads see the latest value; they start at NODATA
     * and UNKNOWN.
     */
    protected volatile MotionState motionState = MotionState.NODATA;
    protected volatile MotionState lastMotionState = MotionState.NODATA;
    protected volatile MotionState pendingMotionState = MotionState.NODATA;
    protected volatile boolean stateChanged = false;

    protected MotionStateListener motionListener = null;

    protected volatile MovementSpeed movementSpeed = MovementSpeed.UNKNOWN;
    protected volatile MovementSpeed lastMovementSpeed = MovementSpeed.UNKNOWN;
    protected volatile MovementSpeed currentMovementSpeed = MovementSpeed.UNKNOWN;
    protected MovementSpeedListener movementListener = null;
    private long lastUpdateTime = System.currentTimeMillis();

    /**
     * Eventhandler for motion event
     */
    @Override
    public void update(Observable arg0, Object data) {
    	
        if (data instanceof TypedEvent) {
            TypedEvent aData = (TypedEvent) data;
            if(aData.type == EventType.MOTION) {
            	
	            // A non-Integer payload or an unknown code keeps the previous pending state, yet
	            // the listener below still fires.
	            if (aData.payload instanceof Integer) {
	                switch (((Integer)aData.payload).intValue()) {
	                    case 0:
	                        pendingMotionState = MotionState.STATIONARY;
	                        break;
	                    case 1:
	                        pendingMotionState = MotionState.WALKING;
	                        break;
	                    case 2:
	                        pendingMotionState = MotionState.MICROMOVEMENT;
	                        break;
	                    case 3:
	                        pendingMotionState = MotionState.NODATA;
	                        break;
	                    case 4:
	                        pendingMotionState = MotionState.BIGMOVEMENT;
	                        break;
	                    default:
	                        break;
	                }
	            }
	            
	            // Set before the callback, so a listener reading motionState sees the new value.
	            motionState = pendingMotionState;
	            
	            if (motionListener != null){
	            	// Fires on every MOTION event, even when the state is unchanged, so listeners
	            	// must accept equal old and new states.
	            	motionListener.onMotionStateChanged(lastMotionState, pendingMotionState);
	            }
	            // Updated only after the callback so the listener receives the previous state.
	            lastMotionState = pendingMotionState;
            } else if (aData.type == EventType.MOVEMENT){
                if (aData.payload instanceof Integer) {
                    switch (((Integer)aData.payload).intValue()) {
                        case 0:
                            currentMovementSpeed = MovementSpeed.UNKNOWN;
                            break;
                        case 1:
                            currentMovementSpeed = MovementSpeed.NOT_MOVING;
                            break;
                        case 2:
                            currentMovementSpeed = MovementSpeed.SLOW_MOVING;
                            break;
                        case 3:
                            currentMovementSpeed = MovementSpeed.FAST_MOVING;
                            break;
                        default:
                            break;
                    }
                }
                long curtime = System.currentTimeMillis();
                float deltaTime = (curtime - lastUpdateTime) / 1000f;
                lastUpdateTime = curtime;
                movementSpeed = currentMovementSpeed;
                
                if (movementListener != null) {
                    // Likewise fires on every MOVEMENT event; lastMovementSpeed is updated
                    // afterwards for the same reason.
                    movementListener.onMovementSpeedChanged(lastMovementSpeed, currentMovementSpeed);
                }
                lastMovementSpeed = currentMovementSpeed;
            }
        }
    }
}
