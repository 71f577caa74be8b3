/*
 * Keeps location data two ways: an SQLite table raw_data in the database file cobra, holding
 * encrypted text rows keyed by id, and an in-memory list of LocationSample objects. The helper
 * creates and upgrades the table, while the open handle is supplied later through setDatabase and
 * used by the row methods. addToCache fills the RAM cache, trimCache keeps it to the newest 100,
 * and getEntriesInRange searches it by time window.
 */
package com.ixnoria.sdk.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ixnoria.sdk.core.model.LocationSample;
import com.ixnoria.sdk.logging.Logger;
import com.ixnoria.sdk.util.SharedPrefCipher;

import java.security.InvalidKeyException;
import java.util.ArrayList;

public class RawDataStore extends SQLiteOpenHelper {

    private static final String logTag = RawDataStore.class.getSimpleName();
    private SQLiteDatabase database;
    private static final String[] columns = {"id", "row"};

    private ArrayList<LocationSample> ramCache = new ArrayList<LocationSample>();
    private SharedPrefCipher cipher = null;

    public RawDataStore(Context context)
    {
        // Schema version 2; opening a database of another version runs onUpgrade.
        super(context, "cobra", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase database)
    {
        try
        {
            database.execSQL("create table if not exists raw_data (id INTEGER PRIMARY KEY, row TEXT);");
            Logger.logInfo(logTag, "creating table raw_data");
        }
        catch (Exception ex)
        {
            Logger.logError(logTag, ex.getMessage());
        }
    }

    public synchronized void setDatabase(SQLiteDatabase database){
        this.database = database;
        Logger.logInfo(logTag, "setDatabase");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Logger.logInfo(logTag, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        // Dropping and recreating the table means every stored row is lost on upgrade.
        db.execSQL("DROP TABLE IF EXISTS raw_data");
        onCreate(db);
    }

    /**
     * Appends in arrival order, so the list runs oldest first, which trimCache relies on.
     */
    public synchronized void addToCache(int latE6, int lngE6, int time, int accuracy, int altitude, PowerState gpsState, int provider){
        LocationSample sample = new LocationSample(latE6,lngE6,time,accuracy,altitude,gpsState,provider);
        ramCache.add(sample);
    }

    /*remove the oldest entries from cache, keeping at most 100*/
    public synchronized void trimCache(){
        int initSize = ramCache.size();
        // Removes from the front: 130 entries lose the oldest 30.
        if(ramCache.size() > 100){
            int toDel= initSize - 100;
            for(int i=0;i<toDel;i++){
                ramCache.remove(0);
            }
        }
        int changedSize = ramCache.size();
        Logger.logInfo(logTag, "adjust ram cache size from " + initSize + " to " + changedSize);
    }

    public synchronized void clearCache(){
        ramCache.clear();
    }

    @Override
    public synchronized void close()
    {
        // Nulls the handle after closing, so a second close does nothing.
        if(database != null)
        {
            database.close();
            Logger.logInfo(logTag, "close");
            database = null;
        }
    }

    public long insertRow(String row)
    {


        long id = -1;

        try
        {
            ContentValues values = new ContentValues();

            try {

                // If the cipher cannot be obtained the row is not inserted and -1 is returned.
                cipher = SharedPrefCipher.getInstance((Context) null);

            }
            catch (Exception e) {

                Logger.logError(logTag, e.getMessage());
                return id;
            }

            // Only the encrypted text is stored; SQLite assigns the id.
            values.put("row", cipher.encrypt(row));

            id = database.insert("raw_data", null, values);
        }
        catch (Exception ex)
        {
            Logger.logError(logTag, "insertRow error: " + ex.getMessage());
            Logger.logInfo(logTag, "Insert row error");
            // On an invalid key the cipher key is reset, and this insert still returns -1.
            if (ex instanceof InvalidKeyException) {
                try {
                    cipher.resetKey();
                } catch (Exception e) {
                    Logger.logInfo(logTag, "key reset exception");
                }
            }
        }

        return id;
    }

    public int deleteAllRows()
    {
        // A null where clause deletes every row and returns how many were removed.
        return database.delete("raw_data", null, null);
    }

    public int deleteRows(String condition)
    {
        // condition is a raw SQL where clause with no bound arguments.
        return database.delete("raw_data", condition, null);
    }

    /**
     * Returns all rows ordered by id, highest first when descending, or null if the query throws;
     * the caller must close the cursor.
     */
    public Cursor queryRows(boolean isDescending)
    {
        Cursor cursor = null;
        String sortOrder;
        
        if(isDescending)
        	sortOrder = "id DESC";
        else
        	sortOrder = "id";
        
        try
        {
        	cursor = database.query(false, "raw_data", columns, null, null, null, null, sortOrder, null);
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        	Log.e("Exception to get cursor from table:raw_data", ex.getMessage());
        }

        return cursor;
    }

    public synchronized ArrayList<LocationSample> getEntriesInRange(int timeFrom,int timeTo,boolean isGPS){

        ArrayList<LocationSample> results = new ArrayList<LocationSample>();
        for(int i=0; i<ramCache.size();i++) {

            LocationSample sample = ramCache.get(i);

            // Keeps samples with logTime strictly between timeTo minus timeFrom and timeTo; with
            // isGPS set, only samples with locType 30 pass.
            if(sample.logTime > timeTo-timeFrom && sample.logTime < timeTo) {

                if(!isGPS || sample.locType == 30) {
                    results.add(sample);
                }
            }

        }
        return results;
    }

    public ArrayList<LocationSample> getRecentEntries(int minutes, boolean isGPS){

        // Seconds since the epoch; minutes is passed as timeFrom, so with minutes 10 and now 1000
        // the window is 990 to 1000, both ends excluded.
        int currentTime = (int) (System.currentTimeMillis()/1000);
        return getEntriesInRange(minutes,currentTime, isGPS);
    }
}
