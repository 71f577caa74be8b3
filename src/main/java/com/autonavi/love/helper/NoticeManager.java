/*
 * Caches notice lists per user id as Gson JSON in MainActivity's preferences, along with a map
 * from id to last-save time used to expire old entries. A single in-memory list, notices, is
 * loaded on demand, edited in place and written back by saveNotices under the given id. Each save
 * also triggers gcNotices, which at most once per 15 days clears ids not saved for over 30 days.
 */
package com.autonavi.love.helper;

import android.text.TextUtils;

import com.autonavi.love.MainActivity;
import com.autonavi.love.MyApplication;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.data.notice.NoticeItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NoticeManager {
	private ArrayList<NoticeItem> notices = null;
	public static volatile NoticeManager instance = null;
	private MainActivity activity;
	private HashMap<String, Long> userTimes = null;
	
	/**
	 * The activity argument matters only on the first call; later calls return the existing
	 * instance.
	 */
	public static NoticeManager getInstance(MainActivity aty){
		if(instance == null){
			synchronized (NoticeManager.class) {
				if(instance == null){
					instance = new NoticeManager(aty);
				}
			}
		}
		return instance;
	}
	public static NoticeManager getInstance(){
		if(instance == null){
			synchronized (NoticeManager.class) {
				if(instance == null){
					instance = new NoticeManager((MainActivity)MyApplication.fragmentActivity);
				}
			}
		}
		return instance;
	}
	
	private NoticeManager(MainActivity aty){
		activity = aty;
	}
	
	@SuppressWarnings("unchecked")
	private void loadUserTimes(){
		String json = activity.prefs.getString("friends_notice_usercache", null);
		if(!TextUtils.isEmpty(json)){
			// When nothing is stored, userTimes keeps whatever map is already in memory.
			userTimes = new Gson().fromJson(json, new TypeToken<HashMap<String, Long>>(){}.getType());
		}
	}
	
	private synchronized void saveUserTimes() {
		activity.prefs.edit()
			.putString("friends_notice_usercache", new Gson().toJson(userTimes))
			.commit();
	}

	private void touchUser(String uid){
		if(userTimes == null){
			userTimes = new HashMap<String, Long>();
		}
		userTimes.put(uid, System.currentTimeMillis());
		saveUserTimes();
	}
	
	private void removeUser(String uid) {
		if(userTimes != null && userTimes.containsKey(uid)){
			userTimes.remove(uid);
			saveUserTimes();
		}
	}
	
	@SuppressWarnings("unchecked")
	public void loadNotices(String uid){
		loadUserTimes();
		// Ids without a timestamp have no stored list; the in-memory list is kept as is, or a new
		// empty one is created.
		if(userTimes == null || !userTimes.containsKey(uid)){
			if(notices == null){ //如果缓存没有这个用户，而内存有了，那么就算了。
				notices = new ArrayList<NoticeItem>();
			}
			return;
		}
		String json = activity.prefs.getString("friends_notice" + uid, null);
		if(!TextUtils.isEmpty(json)){
			notices = new Gson().fromJson(json, new TypeToken<ArrayList<NoticeItem>>(){}.getType());
		}
		if(notices == null){
			notices = new ArrayList<NoticeItem>();
		}
	}
	/**
	 * Writes whatever notices holds under uid, stamps uid's time, then runs the expiry sweep.
	 */
	public synchronized void saveNotices(String uid){
		touchUser(uid);
		activity.prefs.edit()
			.putString("friends_notice" + uid, new Gson().toJson(notices))
			.commit();
		gcNotices();
	}
	
	public void addNotice(NoticeItem notice){
		// Requires a current friend, whose phone number is used as the id.
		addNoticeTo(FriendshipManager.getInstance().getCurrentFriend().phone_number, notice, true);
	}
	public void addNoticeTo(String uid, NoticeItem notice, boolean orderByTime){
		// Loads only when nothing is in memory; a list that is already loaded is edited whatever
		// uid is.
		if(notices == null){
			loadNotices(uid);
		}
		// With orderByTime, an equal entry is removed and the notice goes to the front, and null
		// is ignored. Otherwise the notice is inserted at index 0 as is, even when null.
		if(orderByTime){
			if(notice != null){
				if(notices.contains(notice)){
					notices.remove(notice);
				}
				notices.add(0, notice);
			}
		}else{
			notices.add(0, notice);
		}
		saveNotices(uid);
	}
	
	public boolean hasNotices(){
		// Checks memory only and never reads preferences.
		return notices != null && notices.size() > 0;
	}
	
	public void removeFriendNotice(String uid, Friendship friendship){
		ArrayList<NoticeItem> temp = getNotices(uid);
		// An empty or missing list drops uid's timestamp instead of editing anything.
		if(temp == null || temp.size() == 0){
			removeUser(uid);
			return;
		}
		// Removes only the first entry whose profile is null or equals friendship, saves, and
		// stops.
		for(int i = 0;i < temp.size();i++){
			if(temp.get(i).getProfile() == null){
				temp.remove(i);
				this.saveNotices(uid);
				return;
			}
			else if(temp.get(i).getProfile().equals(friendship)){
				temp.remove(i);
				this.saveNotices(uid);
				return;
			}
		}
	}
	
	public void clearNotices(String uid){
		removeUser(uid);
		activity.prefs.edit().remove("friends_notice" + uid).commit();
	}
	
	/**
	 * 每15天执行一次，清除超过30天未更新的用户缓存
	 */
	public void gcNotices(){
		long time = activity.prefs.getLong("gc_notice_time",0);
		// The first call only records a baseline time. Sweeps then run once more than 15 days have
		// passed.
		if(time == 0){
			time = System.currentTimeMillis();
			activity.prefs.edit().putLong("gc_notice_time",time).commit();
		}
		//每15天执行一次。
		if(System.currentTimeMillis() - time > 15 * 24 * 60 * 60 * 1000){
			loadUserTimes();
			if(userTimes != null)
			for (Map.Entry<String, Long> entry : new HashMap<String, Long>(userTimes).entrySet()) {
				if(System.currentTimeMillis() - entry.getValue() > 30L * 24 * 60 * 60 * 1000){ //如果超过30天，那么直接清除
					clearNotices(entry.getKey());
				}
			}
			activity.prefs.edit().putLong("gc_notice_time",System.currentTimeMillis()).commit();
		}
	}
	
	/**
	 * 清除内存中加载的通知列表。
	 */
	public void clearCache() {
		// Only the list is cleared; userTimes stays loaded.
		notices = null;
	}
	
	public ArrayList<NoticeItem> getNotices(String uid){
		if(!TextUtils.isEmpty(uid) && notices == null){
			loadNotices(uid);
		}
		return notices;
	}
	
	public void removeCurrentFriendNotice(Friendship fs){
		removeFriendNotice(FriendshipManager.getInstance().getCurrentFriend().phone_number, fs);
	}
}
