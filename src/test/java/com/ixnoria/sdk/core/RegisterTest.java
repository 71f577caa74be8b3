/*
 * Registers once against the local server and checks that the uid in the callback is not empty.
 * The same uid must also come back from getEngineInfo, both on the facade that getInstance made
 * and on the one getExistingInstance returns. Because of its own instrumented package, this class
 * gets a fresh facade.
 */
package com.ixnoria.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.ixnoria.sdk.SdkTestSupport;
import com.ixnoria.sdk.model.ServerCallbackType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Registering the SDK as UserGuideActivity does gives the uid the service made. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.ixnoria.sdk.core")
public class RegisterTest {

    @Test
    public void registerGivesTheServiceUid() throws Exception {
        SdkTestSupport.pointAtLocalServer();
        EngineFacade facade = EngineFacade.getInstance(RuntimeEnvironment.getApplication());
        SdkTestSupport.Callbacks callbacks = new SdkTestSupport.Callbacks();

        SdkTestSupport.awaitNetworkThread();
        facade.submitRequest(6, "YOUR_IXNORIA_API_KEY", callbacks);

        SdkTestSupport.Callbacks.Result result = callbacks.next();
        assertEquals(ServerCallbackType.REGISTRATION_CALLBACK, result.type);
        String uid = (String) result.value;
        assertFalse(uid.isEmpty());
        assertEquals(uid, facade.getEngineInfo());
        assertEquals(uid, EngineFacade.getExistingInstance().getEngineInfo());
    }
}
