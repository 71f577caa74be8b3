package com.ixnoria.sdk.core.task;

import android.location.Location;

import com.ixnoria.sdk.logging.Logger;

/**
 * Link to an outside positioning service: GPS fixes are handed to it and it may be asked to
 * fetch its offline data. No such service is bundled, so the fixes handed to it are dropped.
 */
public class ExternalLocationTask {

    public static synchronized void setExternalLocation(Location location) {
    }

    public static void requestOfflineData() {
        Logger.logInfo("ALExternalLocation", "no offline positioning data to request");
    }
}
