/*
 * Test helpers that the SDK tests call in a fixed order. pointAtLocalServer runs before the SDK is
 * created, awaitNetworkThread runs before any request, and then a request is made with a Callbacks
 * listener whose next() blocks for the reply. register chains the last two steps and checks that
 * the first reply is the registration callback.
 */
package com.ixnoria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixnoria.sdk.core.EngineFacade;
import com.ixnoria.sdk.listeners.CallbackListener;
import com.ixnoria.sdk.model.ServerCallbackType;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

import org.robolectric.shadows.ShadowLooper;

/**
 * What the SDK tests share: the local server setting, the wait for the SDK's network thread and
 * a listener that queues the callbacks. Each SDK test class names its own instrumented packages,
 * which gives it a sandbox of its own, so the SDK's process-wide singletons start fresh as in a
 * new process.
 */
public final class SdkTestSupport {

    private SdkTestSupport() {
    }

    /**
     * Starts the local server and sets ixnoria.api.url to its SDK address. The tests call this
     * before EngineFacade.getInstance. The property is process-wide, so it stays set for later
     * tests in the same JVM.
     */
    public static void pointAtLocalServer() {
        LocalServer.start();
        System.setProperty("ixnoria.api.url", LocalServer.sdkUrl());
    }

    /**
     * The SDK sends requests through a handler its network thread makes when it starts; an app
     * reaches its first request long after that, a test must wait for it.
     */
    public static void awaitNetworkThread() throws InterruptedException {
        // Up to 500 rounds of 10 ms (about 5 s). Each round scans every looper Robolectric knows
        // for one whose thread is named ALNetworkThread. The first match is idled once, so work it
        // already queued runs before the caller's first request.
        for (int i = 0; i < 500; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().getName().equals("ALNetworkThread")) {
                    shadowOf(looper).idle();
                    return;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("SDK network thread did not start");
    }

    /** Registers as UserGuideActivity does and returns the uid. */
    public static String register(EngineFacade facade) throws InterruptedException {
        Callbacks callbacks = new Callbacks();
        awaitNetworkThread();
        facade.submitRequest(6, "YOUR_IXNORIA_API_KEY", callbacks);
        Callbacks.Result result = callbacks.next();
        assertEquals(ServerCallbackType.REGISTRATION_CALLBACK, result.type);
        // The registration reply's value is taken as the uid string; any other value type throws
        // ClassCastException here.
        return (String) result.value;
    }

    /** Queues every callback; next() waits for one (the SDK answers on its network thread). */
    public static final class Callbacks implements CallbackListener {

        public static final class Result {
            public final ServerCallbackType type;
            public final Object value;

            Result(ServerCallbackType type, Object value) {
                this.type = type;
                this.value = value;
            }
        }

        /**
         * A thread-safe, unbounded queue, because onCallback runs on the SDK's thread while next()
         * blocks on the test thread. Replies keep their arrival order, so each next() takes the
         * oldest one.
         */
        private final LinkedBlockingQueue<Result> results = new LinkedBlockingQueue<Result>();

        @Override
        public void onCallback(ServerCallbackType type, Object result) {
            results.add(new Result(type, result));
        }

        public Result next() throws InterruptedException {
            // Waits at most 20 s. A null result means the wait timed out, and the test fails with
            // the message.
            Result r = results.poll(20, TimeUnit.SECONDS);
            assertNotNull("no callback from the SDK", r);
            return r;
        }
    }
}
