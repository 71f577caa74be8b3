package com.ixnoria.sdk.model;

/**
 * A latitude/longitude pair in degrees.
 */
public class GeoPoint {

    private double latitude;
    private double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLat() {
        return latitude;
    }

    public double getLng() {
        return longitude;
    }

    public boolean isSameLocation(GeoPoint other) {
        return other != null && Math.abs(latitude - other.latitude) < 1e-6
                && Math.abs(longitude - other.longitude) < 1e-6;
    }
}
