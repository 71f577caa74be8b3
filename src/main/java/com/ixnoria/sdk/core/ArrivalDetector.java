/*
 * Turns incoming Android location fixes into detailed fix records and arrival, stay and departure
 * events. onLocationChanged drops null and duplicate fixes and posts the rest to the service's
 * controller handler as message what=1, with the trigger's ordinal in arg1. processLocation then
 * classifies the source from the extras and substitutes the last accepted fix on timer runs. It
 * counts driving and, at most once a second, calls updatePlace and hands a DetailedFix to the sync
 * manager. updatePlace keeps a running centroid of accurate fixes in static fields and shared
 * ControllerFlags. Observers receive a MOVEMENT event, a copy of each processed fix and PLACE
 * events.
 */
package com.ixnoria.sdk.core;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ixnoria.sdk.model.GeoPoint;
import com.ixnoria.sdk.model.Place;
import com.ixnoria.sdk.core.device.CellManager;
import com.ixnoria.sdk.core.device.MotionSensor;
import com.ixnoria.sdk.core.device.WifiScanner;
import com.ixnoria.sdk.core.model.DetailedFix;
import com.ixnoria.sdk.core.model.EventType;
import com.ixnoria.sdk.core.model.StateCodec;
import com.ixnoria.sdk.core.model.TypedEvent;
import com.ixnoria.sdk.core.task.ExternalLocationTask;
import com.ixnoria.sdk.util.AlUtility;
import com.ixnoria.sdk.logging.Logger;

import java.util.ArrayList;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state is static, so every instance shares the centroid, counters and fix history;
 * processLocation is synchronized on the instance only.
 */
class ArrivalDetector extends Observable implements LocationListener {
    private ALCoreService service;
    private static final String logTag = ArrivalDetector.class.getSimpleName();
    /**
     * Radius in metres used both to join a fix to the centroid and to count a fix as away from the
     * last arrival point.
     */
    private static final int LOWEST_ACCURACY_M = 240;

    /**
     * A running mean of accurate fixes; count 0 with latitude exactly 0 means no centroid has been
     * started yet.
     */
    private static double centroidLat = 0;
    private static double centroidLng = 0;
    private static int centroidCount = 0;

    /**
     * Fixes farther than 240 m from the saved arrival point, counted since the last arrival; more
     * than 2 confirms a departure.
     */
    private static int departureCount = 0;
    /**
     * Low-accuracy fixes seen while not arrived; any accurate fix resets it, and each one past 6
     * requests a single GPS update.
     */
    private static int contBadNWLocationCount = 0;

    /**
     * Second at which the current centroid began; the dwell time is nowInSec minus this.
     */
    private static int centroidTime = 0;
    /**
     * Last accurate fix; it is published when there is no cluster and GPS is neither OFF nor OFF2.
     */
    private static GeoPoint lastLatLng = new GeoPoint(0, 0);
    /**
     * Up to the 8 most recent accurate non-timer fixes, oldest first, which feed estimateSpeed.
     */
    private static ArrayList<Location> locationList = new ArrayList<Location>();

    /**
     * Bookkeeping for the verbose log of timer runs that keep firing while inactive.
     */
    private static long lastWifiTime = -1;
    private static int wifiCount = 0;
    private static long firstWifiTime = 0;
    /**
     * Consecutive accurate fixes outside the centroid radius; 3 of them restart the centroid
     * unless already arrived.
     */
    private static int farCount = 0;

    /**
     * Time and fix of the last accepted non-timer fix; timer runs reuse lastLocation instead of
     * the fix they are given.
     */
    private static long lastTime = 0;
    private static Location lastLocation = null;

    /**
     * Created at construction, so clearActiveRunnable runs on the looper of the constructing
     * thread.
     */
    private Handler handler = new Handler();

    /**
     * Must be set through setTrigger before the first fix arrives, because onLocationChanged logs
     * its name and sends its ordinal.
     */
    private ALCoreService.LocationSource2 trigger;

    private final WifiScanner wifiScanner;

    public void setTrigger(ALCoreService.LocationSource2 trigger) {
        this.trigger = trigger;
    }

    private Location currentLocation = null;

    /**
     * time in seconds of the last processed fix
     */
    private int lastArrivalTime = -1;

    /**
     * Starts observers in an unknown movement state, with value 0, and announces it through the
     * service.
     */
    public ArrivalDetector(ALCoreService service) {
        this.service = service;

        setChanged();
        notifyObservers(new TypedEvent(EventType.MOVEMENT, 0));
        service.speak("Unknown movement state");

        wifiScanner = WifiScanner.getInstance(service.getApplicationContext());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Provider changes are only logged; a provider that is turned off still leaves its
        // listeners registered.
        service.logProviderStates();
    }

    @Override
    public void onProviderDisabled(String provider) {
        service.logProviderStates();
    }

    /**
     * Forwards every new, non-duplicate fix to the controller handler.
     */

    @Override
    public void onLocationChanged(Location location) {
        // A null service also ends here, so a detector built without a service ignores every fix.
        if (location == null || service == null) {
            return;
        }
        // remove duplicate
        if (service.isDuplicateLocation(location)) {
            return;
        }

        Logger.logInfo(logTag, "location " + location.getProvider());
        // Recorded as the last location only after the duplicate check, so duplicates never
        // replace it.
        service.updateLastLocation(location);

        if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            // Real GPS fixes are also stored as the external location.
            ExternalLocationTask.setExternalLocation(location);
        }

        Logger.logInfo(logTag, "[autocheckin] [onLocationChanged] type:" + trigger.name());
        // Heavy work runs later on the controller handler, not inside this callback.
        sendLocationMessage(location);
    }

    /**
     * send message to processing away for checkin
     * @param location
     */
    private void sendLocationMessage(Location location) {
        Message msg = new Message();
        // The handler dispatches on what=1; arg1 lets processLocation's caller know which source
        // delivered the fix.
        msg.what = 1;
        msg.obj = location;
        msg.arg1 = trigger.ordinal();
        service.sendToControllerHandler(msg);
    }

    /**
     * Processes a fix: updates the driving count, the place detection and
     * queues a detailed fix record.
     *
     * @param location
     * @param service
     * @param fromTimer is this triggered by a timer
     * @throws JSONException
     */
    protected synchronized void processLocation(Location location, ALCoreService service, boolean fromTimer) throws JSONException {

        // now is taken once and used for throttling, staleness and the record's time, so all steps
        // agree on the same instant.
        long now = System.currentTimeMillis();
        final Bundle extras = location.getExtras();

        boolean isAPS = false;
        boolean isSkyhook = false;
        int apsType = 0;
        // The "source" extra sets the APS or Skyhook flag, and "apsType" maps mem to -1 and file
        // to 1, with 0 otherwise; both feed getProviderWeight.
        if (extras != null && extras.containsKey("source")) {
            if (extras.get("source").equals("aps")) {
                isAPS = true;
            }
            else if (extras.get("source").equals("skyhook")) {
                isSkyhook = true;
            }
            if (extras.containsKey("apsType")) {
                if (extras.getString("apsType").equalsIgnoreCase("mem")) {
                    apsType = -1;
                }
                else if (extras.getString("apsType").equalsIgnoreCase("file")) {
                    apsType = 1;
                }
                Logger.logInfo(logTag, extras.getString("source") + "," + extras.getString("apsType"));
            }
        }

        // an APS fix at (0,0) is invalid; use the last known location instead when triggered by the timer
        boolean isAPSNull = false;
        // An APS fix with both coordinates under the tiny threshold counts as null. A non-timer
        // run, or a run with no last fix, stops here without notifying observers; a timer run
        // continues with lastLocation.
        if (Math.abs(location.getLatitude()) < 9.999999974752427E-7 && Math.abs(location.getLongitude()) < 9.999999974752427E-7 && isAPS) {
            isAPSNull = true;
            // The warning is written only if the last log entry does not already hold it, so a run
            // of null fixes logs it once.
            boolean isLogged = ArrivalTracker.lastLogContains("E,WARNING:APS null");
            Logger.logInfo(logTag, "WARNING: APS is null" + Boolean.toString(isLogged));
            if (!isLogged) {
                ArrivalTracker.logEventWithExtra(now, ArrivalTracker.MotionType.E, "WARNING:APS null");
            }
            if (!fromTimer || lastLocation == null) {
                if (lastLocation == null) {
                    Logger.logInfo(logTag, "lastKnownLocation is null");
                } else {
                    Logger.logInfo(logTag, "(0,0) location, last known location: " + lastLocation.getLatitude() + "," + lastLocation.getLongitude());
                }
                return;
            } else {
                location = lastLocation;
            }
        }
        // Each timer run re-records the last accepted fix when one exists; the fix passed in is
        // used only when none exists.
        if (fromTimer && lastLocation != null) {
            location = lastLocation;
        }

        // update current location
        currentLocation = new Location(location);
        // Observers get a copy, so nothing they do to it reaches the fix used below.
        setChanged();
        notifyObservers(currentLocation);

        // count time
        if (!fromTimer && now - location.getTime() > Config.staleLocationMs) {
            Logger.logInfo(logTag, "stale location: " + (now - location.getTime()) + " ms old");
            return;
        }

        // count driving time
        final int accuracy = (int) (location.getAccuracy() * 1000);
        int speed = (int) (location.getSpeed() * 1000);
        int timestamp = (int) (location.getTime() / 1000);
        // A network fix reporting speed 0 is marked -1000, which means unknown, so the speed is
        // estimated instead.
        if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER) && speed == 0) {
            speed = -1000;
        }
        // reported speed, or an estimate from recent fixes when none is reported
        float speedMps = speed / 1000.0f;
        if (speed <= 0) {
            // estimateSpeed returns -1 when it cannot estimate, which fails the range check below.
            speedMps = estimateSpeed();
        }
        // Driving counts when the speed is between 5 and 100 m/s, and the fix is either better
        // than 36 m or uses an estimated speed. For example, 20 m/s at 10 m accuracy increments
        // onCount. Above 2, GPS is switched to OFF2.
        if (speedMps > 5.0f && speedMps < 100.0f) {
            if (accuracy / 1000.0f < 36.0f || speed <= 0) {
                ControllerFlags.onCount ++;
            }
        }
        if (ControllerFlags.onCount > 2 &&   ALCoreService.getGpsState() != PowerState.OFF2) {
            Logger.logInfo(logTag, "swtich by driving count");
            Logger.logInfo(logTag, "[autocheckin] [processLocation] GpsState => OFF (driving count is large).");
            service.setPowerState(PowerState.OFF2, false);
        }

        // at most one fix per second, unless triggered by the timer
        if (now - lastTime >= 1000 || fromTimer) {
            if (fromTimer) {
                ControllerFlags.incrementEventCount();
            } else {
                lastTime = now;
                lastLocation = location;
            }
            String provider = location.getProvider();
            // Coordinates are truncated to micro-degrees: 37.4219999 becomes 37421999.
            final int latE6 = ((int) (1E6 * location.getLatitude()));
            final int lngE6 = ((int) (1E6 * location.getLongitude()));
            int nowInSec = (int) (now / 1000.0);
            // A timer run that started from a valid APS fix is stamped with the current second
            // rather than the reused fix's own time.
            if (isAPS && fromTimer && !isAPSNull) {
                timestamp = nowInSec;
            }

            // A real GPS fix clears autoCheckinActive and logs the delay since GPS was registered.
            // It records wake-up and off times, and in offline mode it refreshes the network
            // listener when more than 3000 m from the network location.
            if (provider.equals(LocationManager.GPS_PROVIDER) && !fromTimer) {
                if (service.autoCheckinActive) {
                    service.autoCheckinActive = false;
                    int delay = (int) (now - service.gpsRegisteredTime);
                    Logger.logInfo(logTag, "gps data delay: " + delay + " ms");
                }
                service.setLastWakeupTime(now);
                service.setLastOffTime(now);
                service.onGpsData();

                if (Config.offlineMode) {
                    if (service.distanceFromNetworkLocation(location) > 3000) {
                        service.refreshNetworkListener();
                        Logger.logInfo(logTag, "refresh nw: trigger");
                    }
                }
            }

            // Runs before the record is built, so cluster flags and any event it logs are already
            // updated when reason and arrivalInfo are read.
            updatePlace(location, nowInSec, fromTimer);

            int source = service.locationCache.getLevel();
            int providerType = AlUtility.getProviderWeight(provider, isAPS, isSkyhook, apsType);
            // Only a provider weight of 20 is logged.
            if (20 == providerType) {
                Logger.logInfo(logTag, "Provider Fused: " + provider);
            }

            // bit 0: 1 = timer-triggered
            // bit 1: 1 = inactive
            int reason = 0;
            if (fromTimer) {
                reason += 1;
            }
            if (!ControllerFlags.shouldDetect()) {
                reason += 2;
            }

            // bit 31: gps provider enabled, bit 30: wifi enabled, lower bits: state code
            boolean gpsProviderEnabled = service.isGpsProviderEnabled();
            boolean wifiEnabled = wifiScanner.isEnabled();
            // Bit 31 makes state negative whenever GPS is enabled; for example, both flags set
            // with state code 5 gives 0xC0000005.
            int state = (gpsProviderEnabled ? 1 : 0) << 31 | (wifiEnabled ? 1 : 0) << 30;

            ArrayList<Integer> stateCodes = StateCodec.drain();
            int stateCode2 = -1;
            // Only the first drained code is ORed into state and the second is stored separately,
            // with -1 when absent; any further codes are dropped. The log prints state before the
            // OR.
            if (stateCodes.size() > 0) {
                int stateCode = stateCodes.get(0);
                if (stateCode != 520) {
                    Logger.logInfo(logTag, "reason=" + state);
                }
                state |= stateCode;
            }
            if (stateCodes.size() > 1) {
                stateCode2 = stateCodes.get(1);
                Logger.logInfo(logTag, "reason2=" + stateCode2);
            }

            int eventType = ControllerFlags.lastEventType;
            // -1 means unset and is replaced by 1; while it is 1, each record also sets the
            // wifi-disabled flag.
            if (eventType == -1) {
                eventType = 1;
                ControllerFlags.lastEventType = 1;
            }else if( eventType == 1) {
                WifiScanner.getInstance(service.appContext).setWifiDisabledFlag(true);
                eventType = ControllerFlags.lastEventType;
            }

            String wifi = "";
            String accel = "";
            // Wifi and cell JSON and the motion history are gathered only on timer runs; other
            // records carry empty strings.
            if (fromTimer) {
                JSONObject wifiinfo = new JSONObject();

                if (CellManager.isInstantiated()) {
                    wifiinfo.put("cell", CellManager.getInstance(service)
                            .getCellInfo());
                }

                wifi = wifiScanner.toJson(wifiinfo);
                Logger.logInfo(logTag, "[wifi] (add row) from timer, get wifi.");
                accel = MotionSensor.getInstance(service).getHistoryString();

                // log an event when the timer keeps firing while inactive
                if (Config.verboseLog) {
                    // Counts timer runs less than 60 s apart while inactive. Once 16 have
                    // accumulated, each further run logs a B event if the first was under 10
                    // minutes ago. An active run resets the count, while a gap of 60 s or more
                    // leaves it unchanged.
                    if (now - lastWifiTime < 60000) {
                        if (!ControllerFlags.shouldDetect()) {
                            if (wifiCount >= 16) {
                                if (now - firstWifiTime < 10 * 60 * 1000) {
                                    ArrivalTracker.logEvent(now, ArrivalTracker.MotionType.B);
                                }
                            } else if (wifiCount == 0) {
                                firstWifiTime = now;
                            }
                            wifiCount++;
                        } else {
                            wifiCount = 0;
                        }
                    }
                }
                lastWifiTime = now;
            } else {
                Logger.logInfo(logTag, "[wifi] (add row) not from timer, empty wifi.");
            }

            String arrivalInfo = ArrivalTracker.pollLog();
            // An empty string means no pending tracker event to attach.
            if (!arrivalInfo.equals("")) {
                Logger.logInfo(logTag, "attach event: " + arrivalInfo);
            }

            Logger.logInfo(logTag, String.format("[wifi] (add row) wifi=%s", wifi));
            DetailedFix pointExtended = new DetailedFix(latE6, lngE6,
                    nowInSec, timestamp, accuracy, speed,
                    ALCoreService.getGpsState(), -1,
                    source, providerType, reason, state, stateCode2, wifi
                    , accel, eventType,
                    arrivalInfo
            );

            // OFF clears the accuracy threshold to -1. In WAKEUP, a GPS fix raises it to its own
            // speed when that speed beats the threshold and is below 100 m/s, the fix is under 36
            // m, GPS is not flagged enabled and the last off time is recent; it then clears the
            // GPS-enabled flag.
            if (ALCoreService.getGpsState() == PowerState.OFF) {
                service.setAccuracyThreshold(-1);
            }
            else if (ALCoreService.getGpsState() == PowerState.WAKEUP && provider.equals(LocationManager.GPS_PROVIDER)) {
                long lastOffTime = service.getLastOffTime();
                if (speedMps > service.getAccuracyThreshold() && speedMps < 100.0 && !service.isGpsEnabled() && lastOffTime > System.currentTimeMillis() - Config.staleLocationMs && accuracy / 1000.0f < 36.0f) {
                    service.setAccuracyThreshold(speed / 1000.0f);
                }

                service.setGpsEnabled(false);
            }

            // a network fix far from recently visited cells counts as a visit
            if (providerType == 10) {
                if (service.locationSaver.isLargeJump(latE6, lngE6, service.getLastStateChangeTime())) {
                    Logger.logInfo(logTag, "New nw loc at [" + latE6 + "," + lngE6 + "]");
                    if ( ALCoreService.getGpsState() == PowerState.OFF) {
                        ControllerFlags.poiVisited.set(true);
                        ControllerFlags.recordSample(true);
                    }
                }
            }

            CoreEngine instance = CoreEngine.getInstance();
            DataManager syncManager = instance.syncManager;
            // Each accepted fix, real or timer-driven, produces exactly one record here.
            syncManager.addFix(pointExtended);

            lastArrivalTime = nowInSec;
        }
    } // processing location

    /**
     * Starts a fresh centroid at this fix with count 1, restarts the dwell clock and clears
     * farCount and the near-place flag; departureCount is left as it is.
     */
    private void resetCentroid(final int nowInSec, final Location location) {
        centroidTime = nowInSec;
        centroidLat = location.getLatitude();
        centroidLng = location.getLongitude();
        centroidCount = 1;
        farCount = 0;
        ControllerFlags.bootCompleted.set(false);
    }

    /**
     * The saved point is the reference for measuring departures.
     */
    private void saveCentroid(double latitude, double longitude) {
        GeoPoint geoPoint = new GeoPoint(latitude, longitude);
        ArrivalTracker.setLastArrival(geoPoint);
    }

    /**
     * Publishes the centroid while arrived. Otherwise it publishes this fix when GPS is OFF or
     * OFF2, or else the last accurate fix.
     */
    private void publishCentroid(Location location) {
        if (ControllerFlags.goodPointsCluster.get()) {
            ArrivalTracker.setLastLocation(new GeoPoint(centroidLat, centroidLng));
        } else {
            if (ALCoreService.getGpsState() == PowerState.OFF2 || ALCoreService.getGpsState() == PowerState.OFF) {
                ArrivalTracker.setLastLocation(new GeoPoint(location.getLatitude(), location.getLongitude()));
            } else {
                ArrivalTracker.setLastLocation(lastLatLng);
            }
        }
    }

    /**
     * calculate speed from recent locations, negative value if unknown
     * @return
     */
    private float estimateSpeed() {
        float speed = -1;
        if (locationList.size() == 8) {
            float lat1 = 0;
        	float lng1 = 0;
        	float lat2 = 0;
        	float lng2 = 0;
        	long time1 = 0;
        	long time2 = 0;
        	long latestTs = 0;
            for(int i = 0;i < 4;i ++) {
            	lat1 += locationList.get(i).getLatitude();
                lng1 += locationList.get(i).getLongitude();
                time1 += locationList.get(i).getTime();
                lat2 += locationList.get(i + 4).getLatitude();
                lng2 += locationList.get(i + 4).getLongitude();
                time2 += locationList.get(i + 4).getTime();
                if (locationList.get(i).getTime() > latestTs) {
                    latestTs = locationList.get(i).getTime();
                }
                if (locationList.get(i + 4).getTime() > latestTs) {
                    latestTs = locationList.get(i + 4).getTime();
                }
            }

            long nowTs = System.currentTimeMillis();
            if (nowTs - latestTs > 30000) {
                return speed;
            }

            lat1 /= 4;
            lng1 /= 4;
            time1 /= 4;
            lat2 /= 4;
            lng2 /= 4;
            time2 /= 4;

            // Equal mean times would divide by zero, so the result stays -1.
            if (time2 != time1) {
                float[] distanceInMeters = new float[5];
                Location.distanceBetween(lat1, lng1, lat2, lng2, distanceInMeters);
                speed = Math.abs(distanceInMeters[0] / ((time2 - time1) / 1000.0f));
            }
        }
        return speed;
    }

    /**
     * Maintains a centroid of accurate fixes; detects arrival when fixes stay
     * near the centroid long enough and departure when they move away.
     *
     * @param location
     */
    private void updatePlace(Location location, int nowInSec, boolean fromTimer) {

       // One event object is reused for every notification in this call.
       TypedEvent placeEvent = new TypedEvent(EventType.PLACE, null);
       long now = System.currentTimeMillis();

        // Timer runs skip clustering and only evaluate the stay trigger and publish.
        if (!fromTimer) {
            // Fixes with accuracy above 0 and below 180 m count as good.
            if (location.getAccuracy() < 180.0f && location.getAccuracy() > 0) {
                contBadNWLocationCount = 0;

                float distanceInMeters[] = new float[5];
                locationList.add(location);

                while (locationList.size() > 8) {
                    locationList.remove(0);
                }

                lastLatLng.setLatitude(location.getLatitude());
                lastLatLng.setLongitude(location.getLongitude());

                // establish a new centroid if no current one exists
                if (centroidCount == 0 && centroidLat == 0) {
                    centroidLat = location.getLatitude();
                    centroidLng = location.getLongitude();
                    centroidCount = 1;
                    centroidTime = nowInSec;
                    departureCount = 0;

                    ArrivalTracker.setLastArrival(new GeoPoint(location.getLatitude(), location.getLongitude()));
                } else {
                    // looking for good points which can form a pretty mingle group of centroid
                    Location.distanceBetween(centroidLat, centroidLng,
                            location.getLatitude(), location.getLongitude(),
                            distanceInMeters);
                    float distance = distanceInMeters[0];
                    Logger.logInfo(logTag, distance + "m from centroid (" + centroidLat + "," + centroidLng + "), waiting time: " + (nowInSec - centroidTime));

                    // possible qualified location cluster
                    if (distance < LOWEST_ACCURACY_M) {
                        // append this location to the current centroid
                        centroidLat = (centroidLat * centroidCount + location.getLatitude()) / (centroidCount + 1);
                        centroidLng = (centroidLng * centroidCount + location.getLongitude()) / (centroidCount + 1);
                        centroidCount = centroidCount + 1;
                        farCount = 0;

                        // Being near a saved place lets arrival fire after 90 s instead of 180 s.
                        Place place = CoreEngine.getInstance().checkinManager.getDetector().findNearbyPlace(location);
                        Logger.logInfo(logTag, "Checking personal place");
                        if (place != null) {
                            Logger.logInfo(logTag, "Near personal place");
                            ControllerFlags.bootCompleted.set(true);
                        }

                        long time = nowInSec - centroidTime;
                        // shortly before the arrival threshold, flush the APS task
                        if (150 <= time && 180 > time) {
                            if (!ControllerFlags.goodPointsCluster.get()) {
                                service.flushApsTask();
                            }
                        }
                        boolean nearUserPlace = ControllerFlags.bootCompleted.get() && 90 < time;
                        // Example: a centroid started at second 1000 and a fix at 1185 give time
                        // 185, so arrival fires. Because goodPointsCluster is then true, it fires
                        // once per cluster.
                        if ((180 <= time || nearUserPlace) && !ControllerFlags.goodPointsCluster.get()) {
                            // ok, we're here for sufficient time, produces a place now
                            Logger.logInfo(logTag, "Detected arrival by good points. lat/lng=" + centroidLat + "," + centroidLng + "duration" + Long.toString(time) + " near personal is " + Boolean.toString(nearUserPlace));

                            if (nearUserPlace && place != null) {
                                ArrivalTracker.logEventWithExtra(now, ArrivalTracker.MotionType.PA, Long.toString(place.getId()));
                            }

                            // init the NW checker if not null, so the incoming NW location can be checked
                            // against this qualified GPS centroid
                            if (service.locationSession != null) {
                                service.locationSession.init();
                            }
                            wifiScanner.startStayTimer();

                            ControllerFlags.goodPointsCluster.set(true);
                            ControllerFlags.poiDetectStartTime = now;
                            ControllerFlags.lastUpdateTime = now;
                            ControllerFlags.detectingPoi.set(true);
                            Logger.logInfo(logTag, "[autocheckin] Detect Arrival => start HOT GPS");
                            service.startGpsHotForMinute();

                            publishCentroid(location);
                            saveCentroid(centroidLat, centroidLng);

                            ControllerFlags.updateUserStay.set(false);

                            setChanged();
                            notifyObservers(placeEvent);
                            departureCount = 0;
                            // Returning skips the departure check and the stay trigger for the
                            // arriving fix.
                            return;
                        }
                    } else {
                        farCount += 1;
                        // While arrived, far fixes do not restart the centroid; the departure
                        // logic below handles them.
                        if (farCount >= 3 && !ControllerFlags.goodPointsCluster.get()) {
                            resetCentroid(nowInSec, location);
                            ControllerFlags.bootCompleted.set(false);
                        }
                    }

                    // after location cluster detection, try to notice a departure
                    if (ControllerFlags.goodPointsCluster.get()) {
                        GeoPoint lastArrival = ArrivalTracker.getLastArrival();
                        Location.distanceBetween(lastArrival.getLatitude(), lastArrival.getLongitude(),
                                location.getLatitude(), location.getLongitude(), distanceInMeters);

                        // count departures
                        if (distanceInMeters[0] > LOWEST_ACCURACY_M) {
                            departureCount += 1;
                            if (!ControllerFlags.shouldDetect()) {
                                // become active for a minute after a potential departure
                                handler.removeCallbacks(clearActiveRunnable);
                                ControllerFlags.trackingEnabled.set(true);
                                service.runControllerNow();
                                handler.postDelayed(clearActiveRunnable, 60 * 1000);
                                Logger.logInfo(logTag, "potential departure: become active");
                            }
                        }

                        // On departure the cluster flags are cleared, and the centroid restarts at
                        // this fix, which is saved as the new arrival point. departureCount stays
                        // high until the next arrival resets it.
                        if (departureCount > 2) { // confirmed departure detected
                            ControllerFlags.updateUserStay.set(false);
                            ControllerFlags.goodPointsCluster.set(false);
                            ControllerFlags.detectingPoi.set(false);
                            ControllerFlags.poiDetectStartTime = 0;
                            ControllerFlags.lastUpdateTime = 0;
                            resetCentroid(nowInSec, location);

                            publishCentroid(location);
                            saveCentroid(centroidLat, centroidLng);

                            setChanged();
                            notifyObservers(placeEvent);
                            service.speak("Detected departure");
                            Logger.logInfo(logTag, "Detected departure: " + centroidLat + "," + centroidLng);
                        }
                    }
                }
            } else {
                // low accuracy, possibly nw loc
                if (location.getAccuracy() > 0) {
                    Logger.logInfo(logTag, "bad accuracy: " + location.getAccuracy());
                    // while arrived, start hot GPS if the nw location is away from the arrival point
                    // or the wifi signature suggests so
                    if (ControllerFlags.goodPointsCluster.get()) {
                        if (service.locationSession != null) {
                            if (service.locationSession.checkLocation(location)) {
                                float distanceInMeters[] = new float[5];
                                GeoPoint lastArrival = ArrivalTracker.getLastArrival();
                                Location.distanceBetween(lastArrival.getLatitude(), lastArrival.getLongitude(),
                                        location.getLatitude(), location.getLongitude(), distanceInMeters);
                                float result = distanceInMeters[0];
                                Logger.logInfo(logTag, "bad nw location dist =" + Float.toString(result));
                                if ( result > LOWEST_ACCURACY_M ) {
                                    Logger.logInfo(logTag, "[autocheckin] bad nw location dist => start HOT GPS");
                                    service.startGpsHotForMinute();
                                }
                            } else {
                                // use wifi fingerprint to re-evaluate the arrival status
                                if (wifiScanner.checkForGpsTrigger()) {
                                    wifiScanner.releaseStay();
                                    Logger.logInfo(logTag, "[autocheckin] wifi signature => start Hot GPS");
                                    service.startGpsHotForMinute();
                                }
                            }
                        }
                    } else {
                        // continuous bad NW locations detection
                        contBadNWLocationCount += 1;
                        // Every low-accuracy fix past the sixth requests GPS again, until a good
                        // fix resets the count.
                        if (contBadNWLocationCount > 6) {
                            service.requestSingleGpsUpdate();
                            Logger.logInfo(logTag, "contBadNWLocationCount triggered gps");
                        }
                    }
                } else {
                    // An accuracy of 0 or less is only logged.
                    Logger.logError(logTag, "Error: accuracy <= 0");
                }
            }
        }

        // long enough, a new stay event is detected
        long pollingPeriod = now - ControllerFlags.lastUpdateTime;
        long detectingPeriod = now - ControllerFlags.poiDetectStartTime;
        // This local shadows the trigger field. It fires while arrived, more than 2 minutes after
        // the last update and within 15 minutes of detection starting; for example, 3 minutes
        // after arrival it fires, and 16 minutes after it does not.
        boolean trigger = (ControllerFlags.lastUpdateTime > 0 && pollingPeriod > 120000L &&
                detectingPeriod < 900000L && ControllerFlags.goodPointsCluster.get());
        if (trigger) {
            publishCentroid(location);
            saveCentroid(centroidLat, centroidLng);
            ControllerFlags.updateUserStay.set(true);
            setChanged();
            notifyObservers(placeEvent);
            service.speak("Arrival trigger");
            Logger.logInfo(logTag, "Arrival trigger: " + centroidLat + "," + centroidLng);
        }

        // Runs on every path except the early arrival return, which has already published.
        publishCentroid(location);
    }

    private Runnable clearActiveRunnable = new Runnable() {
        @Override
        public void run() {
            // Ends the one-minute active window opened by a potential departure.
            ControllerFlags.trackingEnabled.set(false);
        }
    };

}
