package com.ixnoria.sdk.stay;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import com.ixnoria.sdk.listeners.LocationChangeListener;
import com.ixnoria.sdk.listeners.StayListener;
import com.ixnoria.sdk.model.GeoPoint;
import com.ixnoria.sdk.model.Place;
import com.ixnoria.sdk.model.ServerCallbackType;
import com.ixnoria.sdk.model.Stay2;
import com.ixnoria.sdk.core.ArrivalTracker;
import com.ixnoria.sdk.core.ArrivalTracker.MotionType;
import com.ixnoria.sdk.core.ControllerFlags;
import com.ixnoria.sdk.core.CoreEngine;
import com.ixnoria.sdk.core.SessionInfo;
import com.ixnoria.sdk.core.model.EventType;
import com.ixnoria.sdk.core.model.PlaceEventBroadcaster;
import com.ixnoria.sdk.core.model.TypedEvent;
import com.ixnoria.sdk.logging.Logger;
import com.ixnoria.sdk.network.AsyncApiRunner;
import com.ixnoria.sdk.network.BaseCallback;
import com.autonavi.gds.coordoffset.NativeCoordOffset;

import java.text.DecimalFormat;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single shared instance that turns core place events into arrival (A), departure (D) and stay
 * update (U) callbacks. It confirms them by pulling the user's recent stays from the server.
 * handleStay and the PLACE branch of onUpdate change the state fields only while holding lock.
 */
public class PlaceHelper {

    /**
     * A locally seen arrival or departure moves to its SYNCING state. A pulled stay then moves it
     * to DETECTED or back to UNKNOWN, and UNKNOWN lets the next event start a new cycle.
     */
    enum PlaceState {
        UNKNOWN, ARRIVAL_SYNCING, DEPARTURE_SYNCING, ARRIVAL_DETECTED, DEPARTURE_DETECTED
    }

    private static PlaceHelper instance = null;

    /**
     * Counts repeated A events while ARRIVAL_DETECTED; the third one resets the state. It is
     * cleared by resetState and by U and D events.
     */
    private static int arrivalCount = 0;

    private int retryCount = 0;
    protected final String wildcard = ".*";
    /**
     * Pattern.matches needs the whole name and category to match. The default ".*" accepts any
     * text, so every stay with a selected place matches.
     */
    protected String addressPattern = wildcard;
    protected String categoryPattern = wildcard;

    private volatile PlaceState state = PlaceState.UNKNOWN;
    private volatile boolean arrivalReported = false; // whether an A event sent
    private volatile boolean departureReported = false; // whether an D event sent

    private final Lock lock = new ReentrantLock();

    private long lastSyncStamp = 0;

    private Handler handler = new Handler();
    protected volatile Stay2 lastStay = null;
    protected volatile long departureTime;

    protected SessionInfo session;
    protected AsyncApiRunner apiClient;

    // listener for arrival, departure and stay updates
    protected StayListener callback = null;

    // listener for reporting the raw and the shifted location
    protected LocationChangeListener locationListener = null;

    /**
     * In seconds, the unit of stay start times.
     */
    private final long mergeWindow = 300; // 300s = 5min

    /**
     * Does nothing until getInstance has created the instance.
     */
    public static void refresh() {

        if (instance != null) {
            instance.requestPull();
        }

    }

    /**
     * The first call fixes the session and client; arguments of later calls are ignored.
     */
    public static PlaceHelper getInstance(SessionInfo session,
                                          AsyncApiRunner api) {

        if (instance == null) {
            instance = new PlaceHelper(session, api);
        }
        return instance;
    }

    private PlaceHelper(SessionInfo session, AsyncApiRunner api) {
        this.session = session;
        this.apiClient = api;
    }

    private void requestPull() {

        ControllerFlags.wifiChecked.set(true);

        long curTime = System.currentTimeMillis();

        // skip if the last pull happened too recently
        if (curTime - lastSyncStamp < 15000) {
            Logger.logInfo("ALPlaceHelper",
                    "skip. pull just happend N ms ago. N=" + (curTime - lastSyncStamp));
        } else {
            CoreEngine.getInstance().enableAutoCheckin();

            // The pull runs 60000 ms (one minute) after the request.
            schedulePull(60000);
        }
    }

    private void schedulePull(long delay) {
        Logger.logInfo("ALPlaceHelper", "pull scheduled");
        // new Handler() binds to the looper of the thread that built this instance, so pullStays
        // runs on that thread.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                pullStays();
            }
        }, delay);
    }

    /**
     * Fetches stays only when the sync manager's last post stamp differs from the one seen at the
     * previous pull. With the same stamp and a post error it retries through refresh; after the
     * third retry it only logs.
     */
    private void pullStays() {

        long stamp = CoreEngine.getInstance().syncManager.getLastPostStamp();
        if (stamp == lastSyncStamp) {
            // no new samples uploaded yet
            if (CoreEngine.getInstance().syncManager.hasPostError()) {
                // previous post failed, retry
                retryCount++;
                if (retryCount > 3) {
                    Logger.logInfo("ALPlaceHelper",
                            "has post error exceeds max retry #: " + retryCount);
                } else {
                    Logger.logInfo("ALPlaceHelper",
                            "has post error. retry #: " + retryCount);
                    refresh();
                }

            } else {
                Logger.logInfo("ALPlaceHelper", "no new data posted yet");
            }
        } else {
            // new data has been posted since the last pull, so fetch the stays
            ControllerFlags.lastUpdateTime = System.currentTimeMillis();

            ArrivalTracker
                    .logEvent(System.currentTimeMillis(), MotionType.U);

            // remember the stamp of this pull
            lastSyncStamp = stamp;

            long curTime = System.currentTimeMillis();
            // Window start in seconds. For example, 1700000000000 ms becomes 1700000000 s, minus
            // 18000 s gives 1699982000.
            long startTime = curTime / 1000 - 5 * 60 * 60; // 5 hours ago
            Bundle params = new Bundle();
            Logger.logInfo("ALPlaceHelper", "fetch user stays");
            params.putString("from", String.valueOf(startTime));
            // return a shorter userstay size
            params.putString("minimized", "true");
            apiClient.enqueue("/user/" + session.userId + "/userstays/", params,
                    "GET", new BaseCallback(null) {

                        @Override
                        public void onJsonResponse(JSONObject response)
                                throws Exception {
                            //structure is {"userstays":[{"1st userstay object","2nd userstay object","3rd userstay object"}]}
                            JSONArray staysJson = response.optJSONArray("userstays");
                            if (staysJson != null && staysJson.length() > 0) {
                                // find the latest stay
                                for (int i = staysJson.length() - 1; i >= 0; --i) {
                                    Stay2 tmp = Stay2.fromJson(staysJson.getJSONObject(i));
                                    Logger.logInfo("ALPlaceHelper", "1st user stay: "
                                            + staysJson.getJSONObject(i).toString());
                                    if (state == PlaceState.DEPARTURE_SYNCING && lastStay != null) {
                                        if (isNearby(lastStay, tmp)) {
                                            // keep looking for the next stay that is NOT nearby
                                            continue ;
                                        }
                                    }

                                    handleStay(tmp);
                                    return ;

                                }
                            }
                            else {
                                // notify there is something wrong with server
                                notifyCallback(ServerCallbackType.SERVER_ERROR_CALLBACK, null);
                                // A missing or empty array counts as a server error, and the
                                // notifyCallback override below then resets the state.
                                return;
                            }

                        }

                        @Override
                        public void notifyCallback(ServerCallbackType typ, Object d) {
                            // Every callback type other than USERSTAYS_QUERY_CALLBACK, including
                            // the server error above, drops the state to UNKNOWN.
                            if (typ != ServerCallbackType.USERSTAYS_QUERY_CALLBACK) {
                                resetState();
                            }
                        }

                    });
        } // else
    }

    /**
     * arrivalReported and departureReported are left as they are.
     */
    private void resetState() {
        state = PlaceState.UNKNOWN;
        arrivalCount = 0;
    }


    /**
     * Compares the latest stay with the last one seen and updates the state:
     * while syncing an arrival, a nearby stay resets the state, a distant one marks the arrival
     * as detected; while syncing a departure, a nearby stay marks the departure as detected,
     * a distant one resets the state. A U event is dispatched for a matching stay that is new,
     * or not nearby or at another place and started after the last departure.
     *
     * @param curStay
     */

    private void handleStay(Stay2 curStay) {

        ControllerFlags.detectingPoi.set(false);

        String addr = "";
        String category = "";

        lock.lock();
        try {

            boolean isTheMatch = false;
            StringBuilder sb = new StringBuilder();

            Place selPlace = curStay.getSelectedPlace();
            if (selPlace != null) {
                addr = selPlace.getName();
                category = selPlace.getCategory();
                // A stay without a selected place never matches, so U is dispatched only for stays
                // with a place. dispatchEvent relies on this when it reads the place id.
                isTheMatch = matches(addressPattern, addr)
                        && matches(categoryPattern, category);
            }

            // First stay seen: U only if it matches, and the state is reset either way.
            if (lastStay == null) {
                sb.append("N");

                if (isTheMatch) {

                    dispatchEvent(MotionType.U, curStay);

                    sb.append("1"); // allow sending U event

                }

                resetState();
            } else {

                sb.append("F");
                // Nearby compares only start times (within 300 s), not positions.
                boolean nearby = isNearby(curStay, lastStay);
                boolean samePlace = isSameVenue(curStay, lastStay);

                if (state == PlaceState.ARRIVAL_SYNCING) {
                    // we are still pulling/detecting new Arrival, but got a continuous stay output
                    sb.append("A");
                    if (nearby) {

                        resetState();
                        sb.append("0");
                    } else {
                        state = PlaceState.ARRIVAL_DETECTED;
                        sb.append("1");
                    }

                } else if (state == PlaceState.DEPARTURE_SYNCING) {
                    sb.append("D");
                    // we are still pulling/detecting new Departure, but
                    // got a continuous stay output
                    if (nearby) {
                        state = PlaceState.DEPARTURE_DETECTED;
                        sb.append("0");
                    } else {
                        resetState();
                        sb.append("1");
                    }
                }

                // Runs in every state, after the state update above.
                if ((!nearby || !samePlace) && isTheMatch) {

                    // the new stay is either away from us, or at a different
                    // place; it also has to start after the last departure

                    boolean isAfterDep = isAfterDeparture(curStay);

                    // departureTime stays 0 until a D is dispatched, so before that any
                    // non-negative start time passes. Example: a departure at 1700000000500 ms
                    // gives 1700000000.5 s; a stay starting at 1700000000 fails and one at
                    // 1700000001 passes.
                    if (isAfterDep) {

                        dispatchEvent(MotionType.U, curStay);

                    }
                }

            }

            // Updated even when nothing was dispatched; the next pull compares against this stay.
            lastStay = curStay;
        } finally {
            lock.unlock();
        }

    }

    /**
     * Called when there's an update in Core; drives the arrival/departure state machine
     * and shifts incoming locations.
     */
    protected void onUpdate(final Object arg) {
        if (arg instanceof TypedEvent) {
            long now = System.currentTimeMillis();
            if (((TypedEvent) arg).type == EventType.PLACE) {
                boolean isA = false;
                boolean isD = false;
                boolean isU = true;
                boolean notClustered;

                lock.lock();
                try {
                    // The PLACE branch holds lock; the Location branch below does not.
                    if (ControllerFlags.goodPointsCluster.get()) {

                        isA = true;
                        notClustered = false;

                    } else {
                        notClustered = true;

                    }

                    // With updateUserStay set the event is U. Otherwise it is A when good points
                    // cluster and D when they do not, so exactly one of isU, isA and isD ends
                    // true.
                    if (ControllerFlags.updateUserStay.get()) {
                        isA = false;

                    } else {
                        isU = false;
                        isD = notClustered;
                    }

                    Logger.logInfo("ALPlaceHelper", "arrival: " + isA + ", departure: " + isD + ", stay: " + isU);

                    StringBuilder sb = new StringBuilder();
                    // use the new updated cluster
                    if (isU) {

                        // Check-in only when poiDetectStartTime is set (> 0) and more than 120000
                        // ms old. For a start at 1000000, it fires only from 1120001.
                        if (now - ControllerFlags.poiDetectStartTime > 120000 &&
                                ControllerFlags.poiDetectStartTime > 0) {

                            CoreEngine.getInstance().triggerCheckin();

                        } else {

                            // too early since the arrival, skip the update
                            Logger.logInfo("ALPlaceHelper",
                                    "time not ready for update (U) yet: now - ALFlags.ARRIVAL_TIME = "
                                            + (now - ControllerFlags.poiDetectStartTime));

                        }

                        sb.append("U");
                        arrivalCount = 0; // reset arrivalcounter

                    } else if (isA && !isD) {

                        sb.append("A");

                        departureReported = false; // trigger for more D's

                        // While an arrival is syncing or detected, repeated A events dispatch
                        // nothing. The A callback itself is not sent again until a D event clears
                        // arrivalReported.
                        if (state == PlaceState.ARRIVAL_DETECTED || state == PlaceState.ARRIVAL_SYNCING) {
                            // avoid flooding

                            sb.append("0 [" + arrivalCount + "]");
                            if (state == PlaceState.ARRIVAL_DETECTED) {
                                arrivalCount += 1;

                                if (arrivalCount >= 3) {
                                    resetState();
                                }
                            }

                        } else {


                            // report A event only if this is the first we see along the way
                            state = PlaceState.ARRIVAL_SYNCING;
                            if (!arrivalReported) {

                                dispatchEvent(MotionType.A, null);
                                arrivalReported = true;
                                sb.append("T");
                            }


                            if (now - ControllerFlags.poiDetectStartTime > 120000
                                    && ControllerFlags.poiDetectStartTime > 0) {

                                CoreEngine.getInstance().triggerCheckin();

                            } else {

                                // too early since the arrival, skip the update

                                Logger.logInfo("ALPlaceHelper",
                                        "time not ready for update (A) yet: now - ALFlags.ARRIVAL_TIME = "
                                                + (now - ControllerFlags.poiDetectStartTime));
                            }

                            sb.append("1");

                        }



                    } else if (isD && !isA) {
                        // only detect Departure if it's not arrival, so
                        // mutually exclusive

                        sb.append("D");

                        arrivalReported = false; // trigger for more A's
                        arrivalCount = 0; // reset arrivalcounter

                        // D is dispatched once per cycle. The state stays DEPARTURE_* until a
                        // pulled stay confirms or resets it.
                        if (state != PlaceState.DEPARTURE_DETECTED && state != PlaceState.DEPARTURE_SYNCING) {
                            // Stops departure event flooding

                            state = PlaceState.DEPARTURE_SYNCING;
                            if (!departureReported) {
                                dispatchEvent(MotionType.D, null);
                                departureReported = true;
                                sb.append("T");

                                // Kept in milliseconds; isAfterDeparture divides by 1000 to
                                // compare with start times in seconds.
                                departureTime = System.currentTimeMillis();
                            }

                            sb.append("1"); // allow pulling

                        } else {
                            sb.append("0");
                        }

                    } // else only one of D and A allowed in the loop

                } finally {
                    lock.unlock();
                }
            }
        } else if (arg instanceof Location) {
            Location location = (Location) arg;

            // Copy, so the raw location keeps its coordinates. Outside the box below, both
            // arguments passed to the listener carry the same coordinates.
            Location gcjLocation = new Location(location);

            double latitude = location.getLatitude();
            double longitude = location.getLongitude();


            // Open box of latitude 30–50 and longitude 105–125; points on the edges are not
            // shifted.
            if (latitude < 50 && latitude > 30 && longitude < 125 && longitude > 105) {
                //in domestic

                DecimalFormat df = new DecimalFormat("0.######");
                NativeCoordOffset offset = new NativeCoordOffset();
                //use native lib to convert wgs to gcj
                double[] gcjLongitude = new double[1];
                double[] gcjLatitude = new double[1];
                // Longitude comes before latitude; the results are written into the one-element
                // arrays.
                offset.WG2China_f(longitude, latitude, gcjLongitude, gcjLatitude, df);

                double gcjLatrude = gcjLatitude[0];
                double gcjLongtitude = gcjLongitude[0];

                gcjLocation.setLatitude(gcjLatrude);
                gcjLocation.setLongitude(gcjLongtitude);

                Logger.logInfo("ALPlaceHelper", "location shift: " + latitude + "," + longitude + " => " + gcjLatrude + "," + gcjLongtitude);

            }


            // The listener gets the raw location first and the shifted one second.
            if (locationListener != null)
                locationListener.onLocationChanged(location, gcjLocation);
        }

    }

    private boolean isNearby(Stay2 input, Stay2 stay) {
        if (input == null || stay == null) {
            return false;
        }
        return isWithinMergeWindow(input, stay);
    }

    private boolean isSameVenue(Stay2 input, Stay2 stay) {
        if (input == null || stay == null) {
            return false;
        }

        if (input.getSelectedPlace() == null || stay.getSelectedPlace() == null) {
            return false;
        }

        return input.getSelectedPlace().getId() == stay.getSelectedPlace().getId();
    }

    // determine if a stay object corresponds to a new motion after out last departure
    private boolean isAfterDeparture(Stay2 stay) {
        //stamp is in seconds, convert to the same unit.
        return stay.getStartTime() >= departureTime / 1000.0;
    }

    // we allow som overlap / near to merge
    private boolean isWithinMergeWindow(Stay2 input, Stay2 stay) {

        // For example, start times 1000 and 1299 merge (299 < 300), while 1000 and 1300 do not.
        boolean merge;

        // we treat stay obj reported within given time as the same event.
        merge = Math.abs(input.getStartTime() - stay.getStartTime()) < mergeWindow ? true
                : false;

        return merge;
    }

    private void dispatchEvent(final MotionType type, Stay2 curStay) {

        GeoPoint loc = ArrivalTracker.getLastArrival();
        if (Math.abs(loc.getLatitude()) < 1e-6 && Math.abs(loc.getLongitude()) < 1e-6) {
            loc = ArrivalTracker.getLastLocation();
        }
        if (type == MotionType.A) {

            if (callback != null) {
                callback.onLocationUpdate(loc.getLatitude(), loc.getLongitude());
            }

            PlaceEventBroadcaster.getInstance().sendArrival();
            ArrivalTracker
                    .logEvent(System.currentTimeMillis(), MotionType.A);
        } else if (type == MotionType.D) {
            // Local copy of the volatile field, so the null check and both reads use the same
            // stay.
            Stay2 lastStay = this.lastStay;

            if (lastStay != null) {
                // Centroids are in microdegrees, for example 39904200 / 1e6 = 39.9042.
                loc.setLatitude(lastStay.getCentroidLatE6() / 1e6);
                loc.setLongitude(lastStay.getCentroidLngE6() / 1e6);
            }

            PlaceEventBroadcaster.getInstance().sendDeparture();

            if (callback != null) {
                callback.onRawLocationUpdate(loc.getLatitude(), loc.getLongitude());
            }

            ArrivalTracker
                    .logEvent(System.currentTimeMillis(), MotionType.D);

        } else if (type == MotionType.U) {
            if (callback != null) {
                callback.onStayUpdate(curStay);
            }

            ArrivalTracker.logWithSamples(
                    System.currentTimeMillis(),
                    MotionType.U, curStay.getId(), curStay
                            .getSelectedPlace().getId());

        }

    }

    private boolean matches(String regex, String text) {
        return Pattern.matches(regex, text);
    }

}
