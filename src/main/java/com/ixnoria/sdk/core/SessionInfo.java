package com.ixnoria.sdk.core;

/**
 * Process-wide session of the SDK user: server user id, token and username, plus the device id
 * the server gave.
 */
public class SessionInfo {

    private static SessionInfo instance = null;

    public long userId = -1;
    public String token = "";
    public String username = "";

    private long deviceId = -1;

    private SessionInfo() {
    }

    public static synchronized SessionInfo getInstance() {
        if (instance == null) {
            instance = new SessionInfo();
        }
        return instance;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public void clear() {
        userId = -1;
        token = "";
        username = "";
        deviceId = -1;
    }

    public boolean isLoggedIn() {
        return userId > 0 && token != null && token.length() > 0;
    }
}
