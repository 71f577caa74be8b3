/*
 * Stand-in for the location SDK (com.amap.api.location), the maker's own SDK.
 * Own code, written from the app's calls: the receiver of fixes from
 * LocationManagerProxy.
 */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

    void onLocationChanged(AMapLocation location);
}
