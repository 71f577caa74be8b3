package com.ixnoria.sdk.core;

import android.database.Cursor;
import android.os.Bundle;

import com.ixnoria.sdk.core.model.DetailedFix;
import com.ixnoria.sdk.listeners.CallbackListener;
import com.ixnoria.sdk.logging.Logger;
import com.ixnoria.sdk.model.ServerCallbackType;
import com.ixnoria.sdk.network.AsyncApiRunner;
import com.ixnoria.sdk.network.BaseCallback;
import com.ixnoria.sdk.util.SharedPrefCipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the raw rows: each fix is stored encrypted in the raw data store (and its RAM cache), and
 * postData uploads the stored rows to /raw/save/secure/, deleting them once the server took them.
 */
public class DataManager {

    private static final String TAG = DataManager.class.getSimpleName();

    private static DataManager instance = null;

    private RawDataStore dataStore;
    private AsyncApiRunner client;

    private volatile long lastSyncTime = 0;
    private volatile long lastPostStamp = 0;
    private volatile boolean postError = false;

    private DataManager(RawDataStore dataStore, AsyncApiRunner client) {
        this.dataStore = dataStore;
        this.client = client;
    }

    /**
     * The first call fixes the store and client; later calls return the same instance.
     */
    public static synchronized DataManager getInstance(RawDataStore dataStore, AsyncApiRunner client) {
        if (instance == null) {
            instance = new DataManager(dataStore, client);
        }
        return instance;
    }

    public void addFix(DetailedFix fix) {
        try {
            dataStore.insertRow(fix.toJson().toString());
        } catch (JSONException e) {
            Logger.logError(TAG, "row json error: " + e.getMessage());
        }
        dataStore.addToCache(fix.getLatE6(), fix.getLngE6(), fix.logTime, fix.speedE3, fix.accuracyE3,
                fix.gpsState, fix.locType);
        dataStore.trimCache();
    }

    /**
     * Uploads all stored rows. Without force, nothing is sent within Config.POST_POLL_INTERVAL of
     * the last successful post.
     */
    public void postData(final CallbackListener listener, boolean force) {
        if (!force && System.currentTimeMillis() - lastPostStamp < Config.POST_POLL_INTERVAL) {
            Logger.logInfo(TAG, "post skipped, last post is recent");
            return;
        }

        JSONArray rows = new JSONArray();
        int maxId = -1;
        Cursor cursor = dataStore.queryRows(false);
        if (cursor == null) {
            return;
        }
        try {
            SharedPrefCipher cipher = SharedPrefCipher.getInstance(null);
            while (cursor.moveToNext()) {
                int id = DetailedFix.readIntColumn(cursor);
                String row = DetailedFix.readStringColumn(cursor, cipher);
                if (id > maxId) {
                    maxId = id;
                }
                if (row != null) {
                    rows.put(new JSONObject(row));
                }
            }
        } catch (Exception e) {
            Logger.logError(TAG, "read rows error: " + e.getMessage());
        } finally {
            cursor.close();
        }

        if (maxId < 0) {
            Logger.logInfo(TAG, "no rows to post");
            return;
        }

        final int lastId = maxId;
        Bundle params = new Bundle();
        params.putString("data", rows.toString());
        client.enqueue("/raw/save/secure/", params, "POST", new BaseCallback(listener) {
            @Override
            public void onJsonResponse(JSONObject response) throws Exception {
                dataStore.getWritableDatabase().delete("raw_data", "id<=?",
                        new String[]{String.valueOf(lastId)});
                long now = System.currentTimeMillis();
                lastPostStamp = now;
                lastSyncTime = now;
                postError = false;
                notifyCallback(ServerCallbackType.POST_DATA_CALLBACK, response);
            }

            @Override
            public void notifyCallback(ServerCallbackType type, Object status) {
                if (type != ServerCallbackType.POST_DATA_CALLBACK) {
                    postError = true;
                }
                super.notifyCallback(type, status);
            }
        });
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public long getLastPostStamp() {
        return lastPostStamp;
    }

    public boolean hasPostError() {
        return postError;
    }
}
