/*
 * Stand-in for the map SDK (com.amap.api.maps), the maker's own SDK.
 * Own code, written from the app's calls: what the map asks for its own-location layer. The map calls
 * activate when that layer is switched on and hands its listener over; fixes given to the
 * listener are drawn.
 */
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {

    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
