/*
 * Registers, turns on auto check-in and the engine, and builds ALCoreService from the intent the
 * engine asked to start. It then puts a StayListener into PlaceHelper and feeds GPS fixes through
 * the shadow LocationManager. Each fix is followed by idling every looper and 5 s of main-looper
 * time. Place events are read back from the broadcasts the application sent, and stays from the
 * listener's list.
 */
package com.ixnoria.sdk.stay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.ixnoria.sdk.SdkTestSupport;
import com.ixnoria.sdk.core.ALCoreService;
import com.ixnoria.sdk.core.EngineFacade;
import com.ixnoria.sdk.listeners.StayListener;
import com.ixnoria.sdk.model.Stay2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

/**
 * After registration the app turns on auto check-in and the engine; GPS fixes at one spot for
 * over three minutes are an arrival, the uploaded rows come back from the service as the user's
 * stay, and fixes far away are a departure. The SDK's package is instrumented so that its clock
 * is Robolectric's, which the test moves on five seconds a fix.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.ixnoria.sdk")
public class StayDetectionTest {

    /**
     * A base spot in degrees. 0.00005 degrees of latitude is about 5.6 m (111 km per degree), and
     * the later 0.01 degrees is about 1.1 km.
     */
    private static final double LAT = 39.908000;
    private static final double LNG = 116.397000;

    /**
     * Every access locks the list itself, because the listener adds to it while the test reads it.
     */
    private final List<Stay2> stays = new ArrayList<Stay2>();
    private Application app;
    private LocationManager locationManager;

    @Test
    public void fixesAtOneSpotGiveArrivalStayAndDeparture() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SdkTestSupport.pointAtLocalServer();
        EngineFacade facade = EngineFacade.getInstance(app);
        SdkTestSupport.register(facade);

        // as UserGuideActivity does on REGISTRATION_CALLBACK; the host then starts the service
        facade.startAutoCheckin();
        facade.startEngine();
        // Robolectric only records a started service, so the test takes the intent the engine sent
        // and builds the service itself with create and one onStartCommand (startId 1).
        Intent started = awaitStartedService();
        Robolectric.buildService(ALCoreService.class, started).create().startCommand(0, 1);
        // the SDK has no setter for its stay listener, so the test sets the field
        PlaceHelper.getInstance(null, null).callback = new StayListener() {
            public void onLocationUpdate(double latitude, double longitude) {
            }

            public void onStayUpdate(Stay2 stay) {
                synchronized (stays) {
                    stays.add(stay);
                }
            }

            public void onRawLocationUpdate(double latitude, double longitude) {
            }
        };
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        // seconds counts simulated time: 40 fixes of 5 s reach 200 s, past three minutes (180 s).
        // seconds % 3 runs 0, 2, 1, 0…, so the fixes jitter within 0.0001 degrees (about 11 m).
        int seconds = 0;
        while (seconds < 200) {
            fix(LAT + (seconds % 3) * 0.00005, LNG);
            seconds += 5;
        }
        assertEquals("ALPLACE_EVENT_TYPE_ARRIVAL", lastPlaceEvent());

        // the rows are posted some minutes after the arrival and the stay pulled a minute later
        while (stayCount() == 0 && seconds < 12 * 60) {
            fix(LAT, LNG);
            seconds += 5;
        }
        assertTrue("no stay came back", stayCount() > 0);
        Stay2 stay = stays.get(0);
        assertNotNull(stay.getSelectedPlace());
        float[] d = new float[1];
        // The centroid is in E6 units, so dividing by 1e6 gives degrees; distanceBetween writes
        // metres into d[0].
        Location.distanceBetween(LAT, LNG, stay.getCentroidLatE6() / 1e6, stay.getCentroidLngE6() / 1e6, d);
        assertTrue("stay centroid " + d[0] + " m away", d[0] < 50);

        // Three fixes 0.01 degrees north (about 1.1 km), over 15 s, must be enough to report a
        // departure.
        for (int i = 0; i < 3; i++) {
            fix(LAT + 0.01, LNG);
        }
        assertEquals("ALPLACE_EVENT_TYPE_DEPARTURE", lastPlaceEvent());
    }

    private int stayCount() {
        synchronized (stays) {
            return stays.size();
        }
    }

    /** One GPS fix now, then five seconds pass. */
    private void fix(double lat, double lng) throws InterruptedException {
        // The fix time comes from ShadowSystem and the elapsed time from SystemClock, so both
        // match Robolectric's clock, which the instrumented SDK reads as well. Loopers are idled
        // before the 5 s step, to run what the fix started, and after it, to run what became due.
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        loc.setAccuracy(10);
        loc.setTime(ShadowSystem.currentTimeMillis());
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(loc);
        idleAll();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        idleAll();
    }

    /** Lets every looper (main, SDK workers, network) finish what is due, HTTP replies included. */
    private static void idleAll() throws InterruptedException {
        // Three rounds with 20 ms real sleeps. Work one looper posts to another, or a network
        // reply landing on another thread, is caught in a later round. Chains longer than that are
        // left for the next call.
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            Thread.sleep(20);
        }
    }

    /**
     * Scans every broadcast the application sent and keeps the last matching one, so it gives the
     * newest place event, or null when there is none.
     */
    private String lastPlaceEvent() {
        String type = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.ixnoria.sdk.api.IXNORIA_PLACE_EVENTS".equals(intent.getAction())
                    && intent.getStringExtra("ALPLACE_EVENT_TYPE").startsWith("ALPLACE_EVENT_TYPE_")) {
                type = intent.getStringExtra("ALPLACE_EVENT_TYPE");
            }
        }
        return type;
    }

    /**
     * Drains the queue of started services for up to 500 × 10 ms. Intents for other services are
     * taken off the queue and not put back.
     */
    private Intent awaitStartedService() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.getComponent().getClassName().equals(ALCoreService.class.getName())) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the engine did not start its service");
    }
}
