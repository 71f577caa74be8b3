/*
 * Stand-in for the location SDK (com.amap.api.location), the maker's own SDK.
 * Own code, written from the app's calls: a location fix as the SDK hands it on;
 * here always a copy of an Android LocationManager fix.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

    public AMapLocation(Location location) {
        super(location);
    }
}
