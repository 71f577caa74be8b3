/*
 * SQLiteOpenHelper for Stay.db at version 1, defining the userstay and visitors tables that
 * StayDao reads and writes.
 */
package com.autonavi.love.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.autonavi.love.util.DebugLog;

public class StayDbHelper extends SQLiteOpenHelper {

	public StayDbHelper(Context context) {
		super(context, "Stay.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// stay_id is UNIQUE and NOT NULL, which StayDao.saveFeed relies on for its
		// update-then-insert by stay_id.
		db.execSQL("CREATE TABLE userstay (_id INTEGER PRIMARY KEY,uid TEXT,value TEXT,stay_id INTEGER NOT NULL UNIQUE,time INTEGER,departure_time INTEGER);");
		db.execSQL("CREATE TABLE visitors (_id INTEGER PRIMARY KEY,value TEXT,time INTEGER NOT NULL UNIQUE,uid TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		DebugLog.debug("Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		// Any version change drops both tables and recreates them, discarding all cached rows.
		db.execSQL("Drop table if exists userstay");
		db.execSQL("Drop table if exists visitors");
		onCreate(db);
	}

}
