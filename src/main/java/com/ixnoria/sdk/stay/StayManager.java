/*
 * Passes core updates to the PlaceHelper singleton and sends stay-related requests to the server.
 * Each request method checks its arguments, throwing InvalidParameterException before anything is
 * queued. It then builds a Bundle of parameters and enqueues a call on the PlaceHelper's
 * AsyncApiRunner. A BaseCallback subclass turns the JSON reply into the data passed to
 * notifyCallback, tagged with a ServerCallbackType. The session and client used for every request
 * are the PlaceHelper's own. If the helper already exists, the ones given to this constructor do
 * not replace them.
 */
package com.ixnoria.sdk.stay;

import android.os.Bundle;

import com.ixnoria.sdk.listeners.CallbackListener;
import com.ixnoria.sdk.model.Place;
import com.ixnoria.sdk.model.PoiSource;
import com.ixnoria.sdk.model.ServerCallbackType;
import com.ixnoria.sdk.model.Stay2;
import com.ixnoria.sdk.core.CoreEngine;
import com.ixnoria.sdk.core.PersonalPlaceManager;
import com.ixnoria.sdk.core.SessionInfo;
import com.ixnoria.sdk.util.AlUtility;
import com.ixnoria.sdk.logging.Logger;
import com.ixnoria.sdk.network.AsyncApiRunner;
import com.ixnoria.sdk.network.BaseCallback;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes core updates to the place helper and sends stay candidate queries, stay corrections,
 * stay deletions and manual check-ins to the server.
 */

public class StayManager implements Observer {

    private static final String TAG = StayManager.class.getSimpleName();

    private PlaceHelper placeHelper = null;
    private PersonalPlaceManager detector = null;

    /**
     * PlaceHelper.getInstance ignores its arguments once the singleton exists, so every
     * StayManager shares the first helper's session and API client.
     */
    public StayManager(SessionInfo s, AsyncApiRunner client) {
        placeHelper = PlaceHelper.getInstance(s, client);
        detector = PersonalPlaceManager.getInstance(s, client);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Data is forwarded unchanged. PlaceHelper acts only on a TypedEvent of type PLACE, which
        // drives its arrival and departure state, or on a Location, which it shifts and reports.
        // Other objects are ignored.
        placeHelper.onUpdate(data);
    }

    public PersonalPlaceManager getDetector() {
        return detector;
    }


    public void clearListener() {
        // Locations are still shifted in onUpdate after this, but are no longer delivered to any
        // listener.
        placeHelper.locationListener = null;
    }

    /**
     * Get the candidates for the given stay.
     *
     * @param stayId
     * The stay Id for which to query the candidates
     * @param onlyCorrect
     * Set to true to ask the server to count users
     * @throws InvalidParameterException
     */
    public void queryCandidates(Long stayId, boolean onlyCorrect, CallbackListener listener)
            throws InvalidParameterException {
        // Passing a null uid means no ixnoriaUid parameter is sent, so the query refers to the
        // current user.
        queryCandidatesByUid(stayId, null, onlyCorrect, listener);
    }

    /**
     * Get the candidates for the given stay.
     *
     * @param stayId
     * The stay Id for which to query the candidates
     * @param onlyCorrect
     * Set to true to ask the server to count users
     * @throws InvalidParameterException
     */
    public void queryCandidatesByUid(Long stayId, String ixnoriaUid, boolean onlyCorrect,
                                     CallbackListener listener) throws InvalidParameterException {

        // stayId is unboxed here, so a null id throws NullPointerException; 0 is accepted.
        if (stayId < 0) {
            throw new InvalidParameterException("Invalid stay id");
        }

        Bundle params = new Bundle();
        // When onlyCorrect is false the countUsers key is left out entirely rather than sent as 0.
        if (onlyCorrect) {
            params.putString("countUsers", "1");
        }
        if (ixnoriaUid != null) {
            params.putString("ixnoriaUid", ixnoriaUid);
        }
        // For example, stayId 42 gives the path "/userstay/42/candidates/".
        placeHelper.apiClient.enqueue("/userstay/" + stayId + "/candidates/", params, "GET",
                new BaseCallback(listener) {
                    @Override
                    public void onJsonResponse(JSONObject response) {
                        JSONArray candidateArray = response.optJSONArray("candidates");

                        ArrayList<Place> candidateList = new ArrayList<>();

                        // A missing "candidates" array still notifies, with an empty list. Entries
                        // that fail to parse are logged and skipped, so the list can be shorter
                        // than the array.
                        if (candidateArray != null) {
                            for (int i = 0; i < candidateArray.length(); i++) {
                                try {
                                    candidateList.add(Place.fromJson(candidateArray.getJSONObject(i)));
                                } catch (JSONException e) {
                                    Logger.logError(TAG, "candidate json error: " + e.getMessage());
                                }
                            }
                        }

                        notifyCallback(ServerCallbackType.USERSTAY_CANDIDATES_CALLBACK, candidateList);
                    }
                });
    }

    /**
     * Send the correction of user stay to server
     *
     * @param staId
     * The stayId
     * @param poiId
     * The placeId
     */
    public void correctStay(Long staId, Integer poiId, CallbackListener listener) {
        // A null uid selects the userId and token credentials in correctStayWithUid.
        correctStayWithUid(staId, poiId, null, listener);
    }

    /**
     * Send the correction of user stay to server
     *
     * @param staId
     * The stayId
     * @param poiId
     * The placeId
     */
    public void correctStayWithUid(Long staId, Integer poiId, String ixnoriaUid,
                                   CallbackListener listener) {

        // Both ids are unboxed, so null for either throws NullPointerException; an id of 0 passes.
        if (staId < 0 || poiId.intValue() < 0) {
            throw new InvalidParameterException("Invalid stay Id or poiId");
        }

        Bundle params = new Bundle();
        // Without a uid the request is authorised by the session's userId and token. With a uid it
        // names the stay owner, and the current session token is sent as editorUid.
        if (ixnoriaUid == null) {
            params.putString("userId", "" + placeHelper.session.userId);
            params.putString("token", placeHelper.session.token);
        } else {
            params.putString("ixnoriaUid", ixnoriaUid);
            params.putString("editorUid", CoreEngine.getInstance().getSessionToken());
        }
        // For example, staId 7 and poiId 3 give "/userstay/7/groundtruth/correct/3/".
        String path = "/userstay/" + staId + "/groundtruth/correct/" + poiId + "/";

        placeHelper.apiClient.enqueue(path, params, "POST",
                new BaseCallback(listener) {
                    @Override
                    public void onJsonResponse(JSONObject response) throws Exception {
                        Logger.logInfo(TAG, "correctUserStayWithPOI: response=" + response);
                        Stay2 s2 = null;
                        JSONObject userStayJson = response.optJSONObject("userStay");
                        // If "userStay" is missing or fails to parse, the callback receives null.
                        if (userStayJson != null) {
                            try {
                                s2 = Stay2.fromJson(userStayJson);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        notifyCallback(ServerCallbackType.CORRECT_USERSTAY_WITH_POI_CALLBACK, s2);
                    }
                });
    }

    /**
     * Delete the given user stay on the server
     *
     * @param staId
     * The stayId
     */
    public void deleteStay(Long staId, CallbackListener listener) throws InvalidParameterException {

        if (staId < 0) {
            throw new InvalidParameterException("Invalid stay Id");
        }

        Bundle params = new Bundle();
        // Deletion is sent as a POST with method=delete instead of an HTTP DELETE.
        params.putString("method", "delete");
        String path = "/userstay/" + staId + "/";

        placeHelper.apiClient.enqueue(path, params, "POST",
                new BaseCallback(listener) {
                    @Override
                    public void onJsonResponse(JSONObject response) throws Exception {
                        // No payload is passed; a successful reply is the only signal.
                        notifyCallback(ServerCallbackType.DELETE_USERSTAY_CALLBACK, null);
                    }
                });

    }

    private boolean isNotBlank(String str) {

        // Whitespace-only strings count as blank, for example "  ".
        return str != null && str.trim().length() > 0;
    }

    public void manualCheckin(
            String address,
            String name,
            String category,
            PoiSource source,
            String poiId,
            double curLat,
            double curLng,
            double poiLat,
            double poiLng,
            CallbackListener listener)
            throws InvalidParameterException {

        // Checks run in order and the first failure throws, so nothing is enqueued for invalid
        // input.
        if (!AlUtility.isValidLatLng(curLat, curLng)) {
            throw new InvalidParameterException(
                    "manual_checkin: invalid latitude or longitude");
        }

        if (!isNotBlank(address)) {
            throw new InvalidParameterException("manual_checkin: address is required");
        }

        if (!isNotBlank(name)) {
            throw new InvalidParameterException("manual_checkin: place name is required");
        }

        if (!isNotBlank(category)) {
            throw new InvalidParameterException("manual_checkin: category is required");
        }

        String poiSource = null;
        boolean needPoi = false;
        // Amap and Google sources require a poiId and valid POI coordinates. The user source does
        // not. Any other value, including null, is rejected.
        if (source == PoiSource.ALPOISourceAmap) {
            poiSource = "amap";
            needPoi = true;
        } else if (source == PoiSource.ALPOISourceGoogle) {
            poiSource = "goog";
            needPoi = true;
        } else if (source == PoiSource.ALPOISourceUser) {
            poiSource = "user";
        } else {
            throw new InvalidParameterException("manual_checkin: source is invalid");
        }

        if (needPoi) {
            if (!isNotBlank(poiId)) {
                throw new InvalidParameterException("manual_checkin: poiId is invalid");
            }

            if (!AlUtility.isValidLatLng(poiLat, poiLng)) {
                throw new InvalidParameterException(
                        "manual_checkin: invalid poiLat or poiLng");
            }
        }

        Bundle params = new Bundle();
        params.putString("token", placeHelper.session.token);
        params.putString("deviceId", String.valueOf(placeHelper.session.getDeviceId()));
        params.putString("userId", String.valueOf(placeHelper.session.userId));

        // seconds
        params.putString("creationTime", String.valueOf(System.currentTimeMillis() / 1000));

        // Locale.US keeps a dot as the decimal separator on any device locale; 31.2 becomes
        // "31.200000".
        params.putString("latitude", String.format(Locale.US, "%.6f", curLat));
        params.putString("longitude", String.format(Locale.US, "%.6f", curLng));

        params.putString("source", poiSource);
        params.putString("name", name);
        params.putString("address", address);
        params.putString("category", category);
        // poiId and the POI coordinates are sent for every source. A null poiId, allowed for user
        // check-ins, is sent as the text "null".
        params.putString("poiId", String.valueOf(poiId));
        params.putString("poiLat", String.format(Locale.US, "%.6f", poiLat));
        params.putString("poiLng", String.format(Locale.US, "%.6f", poiLng));

        String path = "/user/" + placeHelper.session.userId + "/checkin/";

        // log the parameters without the session token
        Bundle loggedParams = new Bundle(params);
        loggedParams.remove("token");
        Logger.logInfo(TAG, "manual_checkin paramaters:" + loggedParams.toString());

        placeHelper.apiClient
                .enqueue(
                        path,
                        params,
                        "POST",
                        new BaseCallback(listener) {
                            @Override
                            public void onJsonResponse(JSONObject response) {
                                notifyCallback(ServerCallbackType.MANUAL_CHECKIN_CALLBACK,
                                        response);
                                // Auto check-in is restarted only after a successful reply, once
                                // the listener has been notified.
                                CoreEngine.getInstance().startAutoCheckin(true);
                            }
                        });
    }

}
