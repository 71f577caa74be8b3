/*
 * Downloads a user's personal places and per-place WiFi data from the server and keeps them in
 * memory for nearby-place lookups. Both fetch methods queue an asynchronous GET through the
 * AsyncApiRunner with the session's user id and token. They return true right away without waiting
 * for the response. Place results replace the PlaceCache contents as a whole, WiFi results go into
 * the static wifiDbCache, and findNearbyPlace answers from whatever the cache holds at the time of
 * the call. A fetch does nothing until getInstance has run, since both check the static instance
 * first.
 */
package com.ixnoria.sdk.core;

import android.location.Location;
import android.os.Bundle;

import com.ixnoria.sdk.model.Place;
import com.ixnoria.sdk.logging.Logger;
import com.ixnoria.sdk.network.AsyncApiRunner;
import com.ixnoria.sdk.network.BaseCallback;
import com.ixnoria.sdk.core.model.LinkedFix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalPlaceManager {
    private static PersonalPlaceManager instance = null;
    /**
     * Static and shared; after a WiFi fetch it holds two lists under the keys "siginature" and
     * "correction", each element a map with poiId, latE6, lngE6 and a mac JSONArray.
     */
    public static HashMap<String, Object> wifiDbCache = new HashMap<String, Object>();
    private final String tag = PersonalPlaceManager.class.getSimpleName();
    private long lastUpdate = 0;
    private int lastStatus = -1;

    protected SessionInfo session;
    protected AsyncApiRunner client;
    protected PlaceCache placeCache;

    private PersonalPlaceManager(SessionInfo session, AsyncApiRunner client) {
        this.session = session;
        this.client = client;
        this.placeCache = new PlaceCache();
    }

    /**
     * Only the first call's session and client are kept; arguments passed on later calls are
     * ignored.
     */
    public static PersonalPlaceManager getInstance(SessionInfo session, AsyncApiRunner client) {
        if (instance == null) {
            instance = new PersonalPlaceManager(session, client);
        }
        return instance;
    }

    public boolean fetchPersonalPlaces() {
        if (instance != null) {

            Bundle params = new Bundle();
            params.putString("userId", "" + instance.session.userId);
            params.putString("token", instance.session.token);

            // For example, userId 42 gives /user/42/place/personal/get/.
            final String url = "/user/" + session.userId + "/place/personal/get/";
            Logger.logInfo(tag, "personal place url: " + url);

            this.client.enqueue(url, params, "GET", new BaseCallback(null) {
                @Override
                public void onJsonResponse(JSONObject response) throws Exception {
                    Logger.logInfo(tag, "Personal Places: response=" + response);

                    // A missing or non-array "places" leaves data empty, and that empty map still
                    // replaces the cache, so the known places are cleared.
                    JSONArray jPlaces = response.optJSONArray("places");
                    Map<String, LinkedFix> data = new HashMap<String, LinkedFix>();

                    // convert json objects to java objects
                    if (jPlaces != null) {
                        for (int i = 0; i < jPlaces.length(); i++) {
                            try {
                                // Each place is wrapped in a LinkedFix and keyed by its id as a
                                // string, so two entries with the same id keep only the later one.
                                Place place = Place.fromJson(jPlaces.getJSONObject(i));

                                LinkedFix pnode = new LinkedFix();
                                pnode.setParent(place);
                                data.put(Long.toString(place.getId()), pnode);

                            } catch (JSONException e) {
                                Logger.logError(tag, "pp json error: " + e.getMessage());
                                // A malformed entry discards everything gathered so far, but the
                                // loop goes on and later entries are still added; with entries 0
                                // and 1 good, 2 bad and 3 good, only place 3 remains.
                                data.clear();
                            }
                        }
                    }

                    if (placeCache != null) {
                        placeCache.setPlaces(data);
                        Logger.logInfo(tag, "updated Personal Place " + placeCache.placeCount());
                    }
                }
            });
        }

        return true;
    }

    /**
     * fetchWifiDb<br/>
     * this method is get WiFi DB from server, and cache in HashMap
     *
     */
    public boolean fetchWifiDb() {
        if (instance != null) {

            Bundle params = new Bundle();
            params.putString("userId", "" + instance.session.userId);
            params.putString("token", instance.session.token);

            final String url = "/user/" + session.userId + "/wifidb/";
            Logger.logInfo(tag, "personal place url: " + url);

            this.client.enqueue(url, params, "GET", new BaseCallback(null) {
                @Override
                public void onJsonResponse(JSONObject response) throws Exception {
                    Logger.logInfo(tag, "Personal WiFi DB: response=" + response);

                    // Each array is parsed into its own list; a bad element is logged and skipped
                    // without touching the elements already collected.
                    ArrayList<HashMap<String, Object>> correction = new ArrayList<HashMap<String, Object>>();
                    ArrayList<HashMap<String, Object>> signature = new ArrayList<HashMap<String, Object>>();

                    JSONArray jCorrection = response.optJSONArray("poi_wifi_correction");
                    if (jCorrection != null) {
                        for (int i = 0; i < jCorrection.length(); i++) {
                            try {
                                JSONObject joCorrection = jCorrection.getJSONObject(i);
                                HashMap<String, Object> joMap = new HashMap<String, Object>();
                                joMap.put("poiId", Integer.valueOf(joCorrection.getInt("poi_id")));
                                joMap.put("latE6", Integer.valueOf(joCorrection.getInt("latE6")));
                                joMap.put("lngE6", Integer.valueOf(joCorrection.getInt("lngE6")));
                                joMap.put("mac", joCorrection.getJSONArray("mac"));
                                correction.add(joMap);
                            } catch (JSONException e) {
                                Logger.logError(tag, "poi_wifidb error: " + e.getMessage());
                            }
                        }
                    }

                    // A missing signature array gives an empty list, which still overwrites the
                    // previous entry below.
                    JSONArray jSignature = response.optJSONArray("poi_wifi_siginature");
                    if (jSignature != null) {
                        for (int i = 0; i < jSignature.length(); i++) {
                            try {
                                JSONObject joSignature = jSignature.getJSONObject(i);
                                HashMap<String, Object> joMap = new HashMap<String, Object>();
                                joMap.put("poiId", Integer.valueOf(joSignature.getInt("poi_id")));
                                joMap.put("latE6", Integer.valueOf(joSignature.getInt("latE6")));
                                joMap.put("lngE6", Integer.valueOf(joSignature.getInt("lngE6")));
                                joMap.put("mac", joSignature.getJSONArray("mac"));
                                signature.add(joMap);
                            } catch (JSONException e) {
                                Logger.logError(tag, "poi_wifidb error: " + e.getMessage());
                            }
                        }
                    }

                    System.gc();
                    // Both keys are replaced on every handled response, even with empty lists, so
                    // the cache reflects the latest download only.
                    wifiDbCache.put("siginature", signature);
                    wifiDbCache.put("correction", correction);

                    Logger.logInfo(tag, "Personal WiFi DB: results=" + wifiDbCache);
                }
            });
        }

        return true;
    }

    /**
     * Delegates to PlaceCache, so it shares that cache's memory of the last queried location.
     */
    Place findNearbyPlace(Location location) {
        return placeCache.findNearby(location);
    }

    //
    // helper classes
    //
    class PlaceCache {
        /**
         * Only ever replaced as a whole by setPlaces, never edited in place; every access goes
         * through a synchronized method of this cache.
         */
        private Map<String, LinkedFix> places = null;

        /**
         * Location and result of the last search; 0.0, 0.0 means no search has stored a location
         * yet.
         */
        double lastLatitude = 0.0;
        double lastLongitude = 0.0;
        Place lastPlace = null;

        public PlaceCache() {
            this.places = new HashMap<String, LinkedFix>();
            lastLongitude = lastLatitude = 0.0;
        }

        synchronized public void setPlaces(Map<String, LinkedFix> places) {
            // A null map is ignored, so the previous places stay.
            if (places != null) {
                this.places = places;
            }
        }

        synchronized public int placeCount() {
            return (places != null) ? places.size() : 0;
        }

        synchronized public Place findNearby(final Location loc) {
            Place place = null;
            boolean movedSinceLast = true;
            boolean hasPrevious = true;

            // Exact double comparison, so any change at all in the coordinates counts as movement.
            if (lastLatitude == loc.getLatitude() && lastLongitude == loc.getLongitude()) {
                movedSinceLast = false;
                Logger.logInfo(tag, "close to previous");
            }

            // A stored 0.0, 0.0 counts as having no previous location, so the search runs even
            // when the new location is also 0.0, 0.0.
            if ((0.0 == lastLatitude) && (0.0 == lastLongitude)) {
                hasPrevious = false;
                Logger.logInfo(tag, "close to zero");
            }

            // search unless the location equals a non-zero previous one
            if (places != null && (movedSinceLast || !hasPrevious)) {
                for (Map.Entry<String, LinkedFix> entry : places.entrySet()) {
                    Place candidate = entry.getValue().getParent();
                    // Coordinates are stored as integers scaled by 1E6; for example, latE6
                    // 37774900 becomes 37.7749 degrees before it is passed to distanceBetween.
                    double latitude = candidate.getLatE6() / 1E6;
                    double longitude = candidate.getLngE6() / 1E6;

                    if (loc == null) {
                        continue;
                    }

                    float[] result = new float[5];
                    Location.distanceBetween(latitude, longitude, loc.getLatitude(),
                            loc.getLongitude(), result);

                    // result[0] is the distance in metres. The first candidate within 180 m wins,
                    // and when several qualify, HashMap iteration order decides which.
                    if (result[0] < 180.0) {
                        Logger.logInfo(tag, "Found nearby personal place " + candidate.getName() + " " + candidate.getId());
                        place = candidate;
                        break;
                    }
                }
                // Updated only after a search. A repeated non-zero location skips the search and
                // returns what that search found.
                lastLatitude = loc.getLatitude();
                lastLongitude = loc.getLongitude();
                lastPlace = place;
                return place;
            }
            // lastPlace may be null here when the earlier search found no place within range.
            return lastPlace;
        }
    }
}
