/*
 * Stand-in for the map SDK (com.amap.api.maps), the maker's own SDK.
 * Own code, written from the app's calls: the SDK's global settings; only the folder for map
 * data is set, and nothing here stores map data.
 */
package com.amap.api.maps;

public final class MapsInitializer {

    public static String sdcardDir = "";

    private MapsInitializer() {
    }
}
