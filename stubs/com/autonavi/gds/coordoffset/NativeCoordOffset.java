/*
 * Stand-in for the map maker's native coordinate shift library (WGS-84 to the shifted China grid).
 * It does no shift: it returns the given position rounded by the caller's format, so callers get a
 * usable position.
 */
package com.autonavi.gds.coordoffset;

import java.text.DecimalFormat;
import java.text.ParseException;

public class NativeCoordOffset {

    public void WG2China_f(double lng, double lat, double[] outLng, double[] outLat, DecimalFormat format) {
        outLng[0] = round(lng, format);
        outLat[0] = round(lat, format);
    }

    private static double round(double value, DecimalFormat format) {
        try {
            return format.parse(format.format(value)).doubleValue();
        } catch (ParseException e) {
            return value;
        }
    }
}
