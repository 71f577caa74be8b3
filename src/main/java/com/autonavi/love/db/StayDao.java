/*
 * Singleton store for the two tables that StayDbHelper creates. userstay keeps Feed objects as
 * Gson JSON keyed by stay_id, and visitors keeps Visitor JSON keyed by time. init must run before
 * getInstance, and openDatabase must run before any read or write, since every query uses the
 * field it sets. Rows saved without a uid stay anonymous until claimAnonymousFeeds assigns one or
 * deleteEmptyFeeds removes them.
 */
package com.autonavi.love.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.autonavi.love.data.Feed;
import com.autonavi.love.data.Visitor;
import com.autonavi.love.util.DebugLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class StayDao {

	private static StayDao instance;

	private static StayDbHelper dbHelper;
	
	private AtomicInteger openCount = new AtomicInteger();
	
	private SQLiteDatabase database;

	/**
	 * Only the first call builds the instance and keeps its helper; later calls change nothing.
	 */
	public static synchronized void init(Context context, StayDbHelper dbHelper) {
		if (instance == null) {
			instance = new StayDao();
			StayDao.dbHelper = dbHelper;
		}
	}

	public static StayDao getInstance() {

		return instance;
	}
	
	/**
	 * Opens are reference counted. The first open fetches the writable database and nested opens
	 * share it; for example, open, open, close leaves the count at 1 and the database open.
	 */
	public synchronized SQLiteDatabase openDatabase(){
		if(openCount.incrementAndGet() == 1){
			database = dbHelper.getWritableDatabase();
		}
		return database;
	}
	
	public synchronized void closeDatabase(){
		if(openCount.decrementAndGet() == 0){
			database.close();
		}
	}

	/**
	 * Updates by stay_id first and inserts only if nothing matched. A blank uid is left out of the
	 * values, so an update keeps the row's uid and an insert leaves it null.
	 */
	public void saveFeed(Feed feed, String uid) {
		ContentValues values = new ContentValues();
		if (!TextUtils.isEmpty(uid)) {
			values.put("uid", uid);
		}
		values.put("value", new Gson().toJson(feed));
		values.put("stay_id", feed.stay_id);
		values.put("time", feed.startTime);
		String whereClause = "stay_id=" + feed.stay_id;
		int count = database.update("userstay", values, whereClause, null);
		if (count == 0) {
			database.insert("userstay", null, values);
		}
	}

	/**
	 * All saves share one transaction, so if any save throws, endTransaction rolls every row back.
	 * A null or empty list does nothing.
	 */
	public void saveFeeds(ArrayList<Feed> feeds, String uid) {
		if (feeds != null && feeds.size() != 0) {
			database.beginTransaction();
			try {
				for (Feed feed : feeds) {
					saveFeed(feed, uid);
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		}
	}

	public void deleteFeed(long stay_id) {
		String whereClause = "stay_id=" + stay_id;
		database.delete("userstay", whereClause, null);
	}
	
	public void deleteFeedForUid(long stay_id, String uid) {
		String whereClause = "stay_id=" + stay_id + " and uid=?";
		database.delete("userstay", whereClause, new String[] { String.valueOf(uid) });
	}

	public void deleteEmptyFeeds() {
		int count = database.delete("userstay", "uid is null", null);
		DebugLog.debug("deleteEmptyFeed=" + count);
	}

	public void claimAnonymousFeeds(String uid) {

		if (!TextUtils.isEmpty(uid)) {
			ContentValues values = new ContentValues();
			values.put("uid", uid);
			int count = database.update("userstay", values, "uid is null", null);
			DebugLog.debug("takeAnonymousFeed=" + count);
		}
	}

	/**
	 * Pages back in time: at most 20 rows with time below before, newest first. Passing a page's
	 * oldest time as before fetches the next page. A blank uid reads the anonymous rows.
	 */
	public ArrayList<Feed> loadFeeds(long before, String uid) {
		ArrayList<Feed> feeds = new ArrayList<Feed>();
		String selection;
		String[] selectionArgs = null;
		if (TextUtils.isEmpty(uid)) {
			selection = "time<" + before + " and uid is null";
		} else {
			selection = "time<" + before + " and uid=?";
			selectionArgs = new String[] { uid };
		}
		
		Cursor cursor = database.query("userstay", null, selection, selectionArgs, null, null, "time desc", "20");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			// Column 2 is value, because all userstay columns are selected in schema order.
			Feed feed = new Gson().fromJson(cursor.getString(2), new TypeToken<Feed>() {
			}.getType());
			feeds.add(feed);
			cursor.moveToNext();
		}
		cursor.close();
		return feeds;

	}
	
	public void saveVisitors(ArrayList<Visitor> visitors,String uid){
		if (visitors != null && visitors.size() != 0) {
			database.beginTransaction();
			try {
				for (Visitor visitor : visitors) {
					ContentValues values = new ContentValues();
					// The stored time is visit_time times 1000, so 1500 becomes 1500000. Together
					// with uid it is also the match key for the update.
					long time = visitor.visit_time * 1000l;
					values.put("value", new Gson().toJson(visitor));
					values.put("time", time);
					values.put("uid", uid);
					String whereClause = "time=" + time + " and uid=?";
					int count = database.update("visitors", values, whereClause, new String[] { String.valueOf(uid) });
					if (count == 0) {
						database.insert("visitors", null, values);
					}
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		}
	}
	
	public ArrayList<Visitor> loadVisitors(long bg,long ed,String uid){
		ArrayList<Visitor> visitors = new ArrayList<Visitor>();
		// bg is included and ed excluded, both compared with the scaled time.
		String selection="time>="+bg+" and time<"+ed+" and uid=?";
		Cursor cursor = database.query("visitors", null, selection, new String[] { String.valueOf(uid) }, null, null, "TIME DESC");
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			// Column 1 is value in the visitors schema.
			String visitorStr = cursor.getString(1);
			Visitor	visitor = new Gson().fromJson(visitorStr, new TypeToken<Visitor>(){}.getType());
			visitors.add(visitor);
			cursor.moveToNext();
		}
		cursor.close();
		return visitors;
	}
	
	/**
	 * Returns null when no row matches. A blank stay_id queries for a null stay_id.
	 */
	public Feed loadFeed(String stay_id){
		String[] columns = {"value"};
		StringBuilder sb = new StringBuilder();
		String[] selectionArgs = null;
		if(TextUtils.isEmpty(stay_id)){
			sb.append("stay_id is null");
		}else{
			sb.append("stay_id=?");
			selectionArgs = new String[] { stay_id };
		}
		Cursor cursor = database.query("userstay", columns, sb.toString(), selectionArgs, null, null, null);
		Feed feed = null;
		if(cursor.moveToFirst()){
			String value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
			feed = new Gson().fromJson(value, new TypeToken<Feed>(){}.getType());
		}
		cursor.close();
		return feed;
	}
}
