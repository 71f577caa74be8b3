/*
 * Stand-in for the map SDK (com.amap.api.maps), the maker's own SDK.
 * Own code, written from the app's calls: a marker on the map, drawn as its icon at its position.
 */
package com.amap.api.maps.model;

public final class Marker {

    /** What the map does for a marker. */
    public interface Host {
        void showInfoWindow(Marker marker);

        void invalidateMarkers();
    }

    private final Host host;
    private final LatLng position;
    private BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private final String title;

    public Marker(Host host, MarkerOptions options) {
        this.host = host;
        position = options.position;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        title = options.title;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor descriptor) {
        icon = descriptor;
        host.invalidateMarkers();
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public String getTitle() {
        return title;
    }
}
