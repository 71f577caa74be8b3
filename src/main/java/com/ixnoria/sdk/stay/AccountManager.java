/*
 * Stores the signed-in account in the app's default shared preferences and copies it into the
 * shared SessionInfo. saveFromJson reads a server response and passes its fields to saveAccount,
 * which updates the session, encrypts the uid with SharedPrefCipher and writes everything in one
 * edit. loadAccount reads those keys back into the session and decrypts the stored uid. getUid and
 * decryptUid decrypt lazily and cache the result in uid and decryptedUid. resetAccount removes the
 * credentials, clears both caches and clears the session.
 */
package com.ixnoria.sdk.stay;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixnoria.sdk.core.SessionInfo;
import com.ixnoria.sdk.util.SharedPrefCipher;
import com.ixnoria.sdk.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager {

    private static final String TAG = AccountManager.class.getSimpleName();

    protected long lastLoginTime;
    protected long registerTime;
    protected Context context;
    protected SessionInfo session;
    // Get preferences
    private SharedPreferences prefs;
    /**
     * Plain uid handed out by getUid; reset to null by resetAccount so the next getUid reads
     * preferences again.
     */
    protected String uid = null;

    /**
     * Cache kept by decryptUid; once it holds a non-empty value, decryptUid returns it without
     * touching preferences.
     */
    protected String decryptedUid = null;

    private SharedPrefCipher cipher = null;

    public AccountManager(Context context, SessionInfo session) {
        this.context = context;
        this.session = session;
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);

        try {
            // If creating the cipher fails, cipher stays null, and later encrypt or decrypt calls
            // fail inside their own try blocks.
            cipher = SharedPrefCipher.getInstance(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getUid() {
        // Null and empty both count as not loaded, so a failed decryption is retried on the next
        // call.
        if (uid == null || uid.equals("")) {

            uid = decryptUid();
        }

        return uid;
    }

    public String decryptUid() {
        if (decryptedUid == null || decryptedUid.equals("")) {
            String tmpUid = prefs.getString("alt_uid", "");
            Logger.logInfo(TAG, "tmpUid:" + tmpUid + "length: " + tmpUid.length());

            // A decryption failure leaves decryptedUid at its previous value, which may be null.
            try {
                decryptedUid = cipher.decrypt(tmpUid);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Logger.logInfo(TAG, "decryptedUid loaded: " + (decryptedUid != null));
        }

        return decryptedUid;
    }


    public void loadAccount() {
        Logger.logInfo(TAG, "Load Account");
        session.username = prefs.getString("username", "");
        session.userId = prefs.getLong("userid", -1l);

        session.setDeviceId(prefs.getLong("deviceId", -1l));
        session.token = prefs.getString("token", "");

        String tmpUid = prefs.getString("alt_uid", "");
        Logger.logInfo(TAG, "tmpUid: " + tmpUid + "length: " + tmpUid.length());
        // Unlike decryptUid, this always re-reads and overwrites the cache, so uid follows the
        // stored value.
        try {
            decryptedUid = cipher.decrypt(tmpUid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        uid = decryptedUid;

        registerTime = prefs.getLong("register_time", 0l);
    }  // end of LoadAccout()

    public void saveFromJson(JSONObject response) throws JSONException {

        String uid = response.optString("uid", "");

        Logger.logInfo(TAG, "ixnoria uid received: " + !uid.isEmpty());

        JSONObject loginUser = response.optJSONObject("user");
        if (loginUser != null) {
            String username = loginUser.optString("username", "");
            // A missing "userid" gives "-1", which becomes -1 in saveAccount: the session keeps
            // its old userId, but -1 is still written to preferences.
            String userId = loginUser.optString("userid", "-1");
            String token = loginUser.optString("token", "");
            long joindate = Long.parseLong(loginUser.optString("joindate", "0"));

            saveAccount(uid, username, token, Long.valueOf(userId), joindate);
        }

    }

    public void saveAccount(String uid, String username, String token, long userId,
                            long joindate) {

        Logger.logInfo(TAG, "Save Account");
        if (username != null) {
            session.username = username;
        }
        // Only positive ids replace the session value; 0 and -1 leave it unchanged.
        if (userId > 0) {
            session.userId = userId;
        }
        if (token != null) {
            session.token = token;
        }

        String tmpUid = new String("");

        if (uid != null) {
            this.uid = uid;
            try {
                tmpUid = cipher.encrypt(this.uid);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (tmpUid != null) {
                Logger.logInfo(TAG, "encrypted Uid: " + tmpUid);
            }
        }

        // The old encrypted uid is dropped before the new value is written below.
        prefs.edit().remove("alt_uid").apply();

        lastLoginTime = System.currentTimeMillis();
        // A joindate of 0 keeps the previous registerTime, so the stored register_time does not
        // change.
        if (joindate > 0) {
            registerTime = joindate;
        }

        prefs.edit().putString("username", username).putLong("userid", userId)
                .putLong("last_login_time", lastLoginTime)
                .putLong("register_time", registerTime)
                .putBoolean("PREF_AUTO_REBOOT_ON", true)
                .putString("token", token)
                .putString("alt_uid", tmpUid)
                .apply();
    }

    /**
     * username, last_login_time and register_time stay in preferences; only credentials, device id
     * and uid are removed.
     */
    public void resetAccount() {
        Logger.logInfo(TAG, "Reset Account");
        prefs.edit().remove("token").apply();
        prefs.edit().remove("userid").apply();
        prefs.edit().remove("deviceId").apply();
        prefs.edit().putBoolean("PREF_AUTO_REBOOT_ON", false).apply();

        // erase uid
        prefs.edit().remove("alt_uid").apply();
        uid = null;
        decryptedUid = null;

        session.clear();
    }

}
