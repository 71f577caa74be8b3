/*
 * Caches one notice list in memory and stores it as JSON in MainActivity's preferences under
 * card_notice plus a uid. A separate uid-to-save-time map decides whether a uid has stored
 * notices. Adding a notice lazily loads the list, inserts the notice at the front and saves at
 * once, which also stamps the uid's time.
 */
package com.autonavi.love.helper;

import android.text.TextUtils;

import com.autonavi.love.MainActivity;
import com.autonavi.love.MyApplication;
import com.autonavi.love.data.notice.NoticeItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

public class NoticeCacheManager
{
	public static volatile NoticeCacheManager instance = null;
	/**
	 * Captured once when the singleton is built, so the cast needs fragmentActivity to be a
	 * MainActivity at that moment. Its prefs serve every later read and write.
	 */
	private MainActivity activity = (MainActivity) MyApplication.fragmentActivity;
	private ArrayList<NoticeItem> noticeItems = null;
	private HashMap<String, Long> userTimestamps = null;

	public static NoticeCacheManager getInstance()
	{
		if (instance == null)
		{
			synchronized (NoticeCacheManager.class)
			{
				if (instance == null)
				{
					instance = new NoticeCacheManager();
				}
			}
		}
		return instance;
	}

	private NoticeCacheManager()
	{
	}

	private void loadUserTimestamps()
	{
		String data = activity.prefs.getString("card_notice_usercache", null);
		if (!TextUtils.isEmpty(data))
		{
			userTimestamps = new Gson().fromJson(data, new TypeToken<HashMap<String, Long>>()
			{
			}.getType());
		}
	}

	private synchronized void saveUserTimestamps()
	{
		activity.prefs.edit().putString("card_notice_usercache", new Gson().toJson(userTimestamps)).commit();
	}

	private void recordUserTime(String uid)
	{
		if (userTimestamps == null) userTimestamps = new HashMap<String, Long>();
		userTimestamps.put(uid, System.currentTimeMillis());
		saveUserTimestamps();
	}

	public void loadNotices(String uid)
	{
		loadUserTimestamps();
		// A uid with no saved time has nothing stored. The list already in memory, possibly
		// another uid's, is kept, or an empty one is made.
		if (userTimestamps == null || !userTimestamps.containsKey(uid))
		{
			if (noticeItems == null) noticeItems = new ArrayList<NoticeItem>();
		} else
		{
			String data = activity.prefs.getString("card_notice" + uid, null);
			if (!TextUtils.isEmpty(data))
				noticeItems = new Gson().fromJson(data, new TypeToken<ArrayList<NoticeItem>>() {}.getType());
			if (noticeItems == null) noticeItems = new ArrayList<NoticeItem>();
		}
	}

	public synchronized void saveNotices(String uid)
	{
		recordUserTime(uid);
		activity.prefs.edit().putString("card_notice" + uid, new Gson().toJson(noticeItems)).commit();
	}

	public void addNotice(NoticeItem item)
	{
		addNoticeToUser(FriendshipManager.getInstance().getCurrentFriend().phone_number, item, true);
	}

	public void addNotice(String uid, NoticeItem item)
	{
		addNoticeToUser(uid, item, true);
	}

	public void addNoticeToUser(String uid, NoticeItem item, boolean append)
	{
		if (noticeItems == null) loadNotices(uid);
		// With append, a null item is skipped and an equal item already present is moved to the
		// front. Without append, the item, even null, is inserted unchecked. Either way the list
		// is saved.
		if (append)
		{
			if (item != null)
			{
				if (noticeItems.contains(item))
				{
					noticeItems.remove(item);
				}
				noticeItems.add(0, item);
			}
		} else
		{
			noticeItems.add(0, item);
		}
		saveNotices(uid);
	}

	public boolean hasNotices()
	{
		return noticeItems != null && noticeItems.size() > 0;
	}

	public ArrayList<NoticeItem> getNotices(String uid)
	{
		// Loads only when nothing is in memory, so the returned list may belong to an earlier uid.
		// An empty uid with nothing loaded returns null.
		if (!TextUtils.isEmpty(uid) && noticeItems == null) loadNotices(uid);
		return noticeItems;
	}
}
