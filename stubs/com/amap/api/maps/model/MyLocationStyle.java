/*
 * Stand-in for the map SDK (com.amap.api.maps), the maker's own SDK.
 * Own code, written from the app's calls: how the own-location layer is drawn (icon, accuracy circle).
 */
package com.amap.api.maps.model;

public final class MyLocationStyle {

    private BitmapDescriptor icon;
    private int strokeColor = 0xFF3F7FBF;
    private int radiusFillColor = 0x403F7FBF;
    private float strokeWidth = 1f;

    public MyLocationStyle myLocationIcon(BitmapDescriptor descriptor) {
        icon = descriptor;
        return this;
    }

    public MyLocationStyle strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public MyLocationStyle radiusFillColor(int color) {
        radiusFillColor = color;
        return this;
    }

    public MyLocationStyle strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public BitmapDescriptor getMyLocationIcon() {
        return icon;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getRadiusFillColor() {
        return radiusFillColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }
}
