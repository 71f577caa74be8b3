package com.ixnoria.sdk.core;

/**
 * Version of this SDK, sent to the server as Client-Version.
 */
public class SdkVersion {

    private static final String VERSION = "1.0";

    public static String getVersion() {
        return VERSION;
    }
}
