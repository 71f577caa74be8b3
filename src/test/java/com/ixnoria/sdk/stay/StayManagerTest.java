/*
 * Runs one stay through its whole life against the local server: two manual check-ins, a candidate
 * query for the first stay, a correction to the second place, and a delete. Every call is given
 * the same Callbacks queue, and replies are taken strictly in order, so each next() belongs to the
 * call just made. The stay id from the first reply ties all the later calls together.
 */
package com.ixnoria.sdk.stay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.ixnoria.sdk.SdkTestSupport;
import com.ixnoria.sdk.SdkTestSupport.Callbacks;
import com.ixnoria.sdk.core.EngineFacade;
import com.ixnoria.sdk.model.Place;
import com.ixnoria.sdk.model.PoiSource;
import com.ixnoria.sdk.model.ServerCallbackType;
import com.ixnoria.sdk.model.Stay2;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Check-in, candidates, correction and deletion as the app's dialogs make them: through the
 * StayManager that EngineFacade.getEngineState() gives, each answered by the service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.ixnoria.sdk.stay")
public class StayManagerTest {

    @Test
    public void checkinCandidatesCorrectAndDelete() throws Exception {
        SdkTestSupport.pointAtLocalServer();
        EngineFacade facade = EngineFacade.getInstance(RuntimeEnvironment.getApplication());
        SdkTestSupport.register(facade);
        StayManager stays = EngineFacade.getExistingInstance().getEngineState();
        Callbacks callbacks = new Callbacks();

        // as CheckInFragment.addPoi: a place picked from the map's POIs, and the device position,
        // on a device whose language writes decimal commas
        Locale before = Locale.getDefault();
        // Locale.GERMANY formats decimals with commas. The default is restored only after the
        // reply has arrived, so the whole first check-in, on whatever thread it runs, sees that
        // locale.
        Locale.setDefault(Locale.GERMANY);
        stays.manualCheckin("1 Example Road", "Corner Cafe", "cafe", PoiSource.ALPOISourceAmap, "B0001",
                39.908010, 116.397020, 39.908000, 116.397000, callbacks);
        Callbacks.Result checkin = callbacks.next();
        Locale.setDefault(before);
        assertEquals(ServerCallbackType.MANUAL_CHECKIN_CALLBACK, checkin.type);
        // The check-in reply is a JSONObject; the new stay's id sits under userStay.id and is the
        // key for every later call.
        long stayId = ((JSONObject) checkin.value).getJSONObject("userStay").getLong("id");

        // a second place nearby, which the correction then picks
        stays.manualCheckin("3 Example Road", "Book Shop", "shop", PoiSource.ALPOISourceUser, null,
                39.908300, 116.397300, 0, 0, callbacks);
        assertEquals(ServerCallbackType.MANUAL_CHECKIN_CALLBACK, callbacks.next().type);

        stays.queryCandidates(stayId, true, callbacks);
        Callbacks.Result candidates = callbacks.next();
        assertEquals(ServerCallbackType.USERSTAY_CANDIDATES_CALLBACK, candidates.type);
        Place shop = null;
        // The second place is found by name, as its id is made by the service; a later match with
        // the same name would replace an earlier one.
        for (Place place : (ArrayList<Place>) candidates.value) {
            if (place.getName().equals("Book Shop")) {
                shop = place;
            }
        }
        assertEquals(1, shop.getUserCount());

        // correctStay takes the place id as an int, so the long from getId() is narrowed here.
        stays.correctStay(stayId, (int) shop.getId(), callbacks);
        Callbacks.Result corrected = callbacks.next();
        assertEquals(ServerCallbackType.CORRECT_USERSTAY_WITH_POI_CALLBACK, corrected.type);
        Stay2 stay = (Stay2) corrected.value;
        assertEquals(stayId, stay.getId());
        assertEquals(shop.getId(), stay.getSelectedPlace().getId());

        stays.deleteStay(stayId, callbacks);
        Callbacks.Result deleted = callbacks.next();
        assertEquals(ServerCallbackType.DELETE_USERSTAY_CALLBACK, deleted.type);
        // A successful delete replies with a null value.
        assertNull(deleted.value);
        // The same stay id, queried after deletion, must now give SERVER_ERROR_CALLBACK, which
        // shows the stay is gone.
        stays.queryCandidates(stayId, false, callbacks);
        assertEquals(ServerCallbackType.SERVER_ERROR_CALLBACK, callbacks.next().type);
    }
}
