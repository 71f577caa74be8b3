package com.ixnoria.sdk.listeners;

import com.ixnoria.sdk.model.ServerCallbackType;

/**
 * For receiving any callbacks from the server.
 * 
 */
public interface CallbackListener {

    /**
     * A callback method to be called when there something get back from server,
     * 
     * @param type the type of callback
     * @param result the result object
     */
    public abstract void onCallback(ServerCallbackType type, Object result);
}
