/*
 * Stand-in for the map maker's location SDK class AmapLoc (com.autonavi.aps.amapapi), used by
 * ScanOverlapCalculator: a position with its accuracy and, optionally, the position of the cell
 * it was seen in.
 */
package com.autonavi.aps.amapapi;

public class AmapLoc {

    private final double lat;
    private final double lon;
    private final float accuracy;
    private final AmapLoc mcellLoc;

    public AmapLoc(double lat, double lon, float accuracy, AmapLoc mcellLoc) {
        this.lat = lat;
        this.lon = lon;
        this.accuracy = accuracy;
        this.mcellLoc = mcellLoc;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public AmapLoc getMcellLoc() {
        return mcellLoc;
    }
}
