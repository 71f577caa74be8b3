/*
 * Sends two requests through HttpHelper.get to the local server that AppTestSupport starts and
 * checks the parsed replies: first app init, then an account register whose URL Register builds.
 * Each callback puts either its exception or its parsed object into one shared AtomicReference.
 * await runs Robolectric's main looper until that reference is filled, and it turns a stored
 * exception into a test failure. The reference must be cleared between the two requests, or await
 * would return the first reply at once.
 */
package com.autonavi.love.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.autonavi.love.AppTestSupport;
import com.autonavi.server.aos.account.Register;
import com.autonavi.server.aos.request.AppInitRequest;
import com.autonavi.server.aos.responsor.AppInitResponsor;
import com.autonavi.server.aos.responsor.RegisterResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import localserver.LocalServer;

/** The app's requests go through HttpHelper to the local server and come back parsed. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class HttpHelperTest {

    @Test
    public void appInitAndEncryptedRegisterAreAnsweredAndParsed() {
        Application app = AppTestSupport.startServer();

        AtomicReference<Object> reply = new AtomicReference<>();
        // The anonymous TypeToken subclass carries AppInitResponsor as its type argument, which
        // Gson reads at runtime to pick the class the reply is parsed into.
        HttpHelper.get(app, new AppInitRequest(app).buildUrl(), new TypeToken<AppInitResponsor>() {
        }, (FutureCallback<AppInitResponsor>) (e, result) -> reply.set(e != null ? e : result));
        AppInitResponsor init = (AppInitResponsor) await(reply);
        assertTrue(init.result);
        assertFalse(init.is_login);

        // account/register goes out DES-encrypted with the key of the native serverkey library
        String url = new Register(app, "13900000001").buildUrl();
        // Only the q parameter follows the register path, and the plain field name is absent, so
        // the parameters are not sent as readable query fields.
        assertTrue(url, url.startsWith(LocalServer.appUrl() + "account/register/?q="));
        assertFalse(url, url.contains("phone_number"));
        // Cleared so that await waits for the register reply instead of returning the init reply
        // still held here.
        reply.set(null);
        HttpHelper.get(app, url, new TypeToken<RegisterResponsor>() {
        }, (FutureCallback<RegisterResponsor>) (e, result) -> reply.set(e != null ? e : result));
        RegisterResponsor register = (RegisterResponsor) await(reply);
        assertTrue(register.message, register.result);
        assertEquals(2, register.type);
        assertEquals("13900000001", register.profile.phone_number);
        assertEquals("小林", register.profile.nickname);
    }

    /**
     * Waits up to 300 rounds. Each round sleeps 10 ms of real time for the network thread, then
     * advances the main looper by 100 ms of Robolectric time so that queued callbacks run. That is
     * at least 3 s of real waiting, after which it returns whatever is held, null included.
     */
    private static Object await(AtomicReference<Object> reply) {
        for (int i = 0; i < 300 && reply.get() == null; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set rather than dropping it; the loop still goes on.
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // A failed request is rethrown with its cause, so the test reports why it failed and not a
        // ClassCastException at the caller.
        if (reply.get() instanceof Exception) {
            throw new AssertionError((Exception) reply.get());
        }
        return reply.get();
    }
}
