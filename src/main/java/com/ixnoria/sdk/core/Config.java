package com.ixnoria.sdk.core;

/**
 * Static tunables of the SDK. maxRetries is replaced by the server's config (minDist).
 */
public class Config {

    /* fixes older than this (by their own time) are dropped */
    public static long staleLocationMs = 2 * 60 * 1000L;

    /* a last known fix counts as recent within this window */
    public static long recentWindowMs = 60 * 1000L;

    /* base GPS sample interval of the watchdog */
    public static long baseIntervalMs = 30 * 1000L;

    /* the motion history is stale after half of this */
    public static long SENSOR_TIMEOUT = 60 * 1000L;

    /* minimum time between two raw data posts by the post alarm */
    public static long POST_POLL_INTERVAL = 5 * 60 * 1000L;

    /* consecutive on samples before the controller decides to detect */
    public static int threadCount = 3;

    /* consecutive off samples before the controller decides not to detect */
    public static int maxErrorCount = 3;

    public static int maxRetries = 3;

    public static boolean offlineMode = false;

    public static boolean verboseLog = false;

    public static boolean locationEnabled = true;

    public static boolean wifiOnly = false;

    /* sent as wifiNeverSleep */
    public static boolean gpsEnabled = false;

    public static boolean sensorEnabled = false;

    public static boolean testMode = false;
}
