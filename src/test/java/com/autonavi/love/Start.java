/*
 * Runs the app for watching rather than asserting: it starts the local server, hosts the app
 * through AppTestSupport, launches it and lets the main looper advance while the opened activities
 * are printed.
 */
package com.autonavi.love;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import localserver.LocalServer;

/**
 * The start: hosts the app under Robolectric as Android would. It starts the local server, points
 * the app's and the SDK's settings at it, opens Splash as the launcher does, runs the main looper
 * for start.seconds of app time (default 10) and prints each activity the app opens.
 * Run: {@code mvn -q test -Dtest=Start} (optionally {@code -Dstart.seconds=30}).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class Start {

    @Test
    public void start() {
        AppTestSupport.startServer();
        System.out.println("local server at " + LocalServer.appUrl());
        // The flag is true here and false in the asserting tests.
        AppTestSupport host = new AppTestSupport(true);
        host.launch();
        // Long.getLong reads the system property start.seconds; seconds become milliseconds of app
        // time, so the default 10 gives 10000.
        host.run(Long.getLong("start.seconds", 10) * 1000);
    }
}
