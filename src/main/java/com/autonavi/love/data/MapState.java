/*
 * Map view settings with fixed defaults, serialized to and from JSON through Gson. fromGSon
 * returns a default instance for null or empty input; otherwise Gson fills the fields present in
 * the string.
 */
package com.autonavi.love.data;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class MapState {
    public int mX = 221010326;

    public int mY = 101713397;

    public int mZ = 13;

    public int mD = 0;

    public int mC = 0;
    public boolean mLockAngle = false;
    public boolean mLockHover = false;

    public MapState() {
    }

    public String toGSon() {
        return new Gson().toJson(this);
    }

    public static MapState fromGSon(String gson) {
        if (gson == null || gson.equals("")) {
            return new MapState();
        }
        return new Gson().fromJson(gson, new TypeToken<MapState>() {
        }.getType());
    }
}
