package com.ixnoria.sdk.core;

/**
 * GPS power states used by the watchdog. The code orders the states from off to fully on:
 * codes up to OFF's mean GPS is off, codes below WAKEUP's mean GPS is not on. getCode() is also
 * uploaded as gpsState in each raw row.
 */
public enum PowerState {
    ON(5),
    ON2(4),
    OFF(1),
    OFF2(0),
    WALK(3),
    WAKEUP(2),
    HOT(6);

    private final int code;

    PowerState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
