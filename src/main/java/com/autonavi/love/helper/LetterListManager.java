/*
 * Caches letter lists per phone number as Gson JSON in MainActivity's preferences, along with a
 * map from phone to last-save time. One in-memory list, letters, is the working copy: loaders fill
 * it, the add and remove methods edit it, and saveLetters writes it under the given phone.
 * Operations on a phone other than the current one set that list aside and restore it afterwards.
 * Each save also runs gcLetters, which at most once per 15 days drops phones not saved for over 30
 * days.
 */
package com.autonavi.love.helper;

import android.text.TextUtils;

import com.autonavi.love.MainActivity;
import com.autonavi.love.MyApplication;
import com.autonavi.love.data.LetterListitem;
import com.autonavi.love.data.Profile;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/***
 * 信封列表的缓存管理，按用户保存在SharedPreferences中。
 *
 */
public class LetterListManager {
	private ArrayList<LetterListitem> letters = null;
	public static volatile LetterListManager instance = null;
	private MainActivity activity;
	private HashMap<String, Long> userTimes = null;
	/**
	 * Set once at construction from the current friend. When it is null, getCurrentLetters returns
	 * null and saveCurrentLetters does nothing.
	 */
	private String currentPhone;
	
	public static LetterListManager getInstance(){
		if(instance == null){
			synchronized (LetterListManager.class) {
				if(instance == null){
					instance = new LetterListManager();
				}
			}
		}
		return instance;
	}
	
	private LetterListManager(){
		// MainActivity must already be registered as the app's fragment activity when the first
		// instance is created.
		activity = (MainActivity)MyApplication.fragmentActivity;
		Profile profile = FriendshipManager.getInstance().getCurrentFriend();
		if(profile != null){
			this.currentPhone = profile.phone_number;
		}
	}
	
	@SuppressWarnings("unchecked")
	private void loadUserTimes(){
		String json = activity.prefs.getString("letter_usercache", null);
		// When nothing is stored, userTimes keeps whatever map is already in memory.
		if(!TextUtils.isEmpty(json)){
			userTimes = new Gson().fromJson(json, new TypeToken<HashMap<String, Long>>(){}.getType());
		}
	}
	
	private synchronized void saveUserTimes() {
		activity.prefs.edit()
			.putString("letter_usercache", new Gson().toJson(userTimes))
			.commit();
	}

	private void touchUser(String uid){
		if(uid == null)return;
		if(userTimes == null){
			userTimes = new HashMap<String, Long>();
		}
		// Each save stamps the phone with the current time so gcLetters can age it out.
		userTimes.put(uid, System.currentTimeMillis());
		saveUserTimes();
	}
	
	private void removeUser(String uid) {
		if(userTimes != null && userTimes.containsKey(uid)){
			userTimes.remove(uid);
			saveUserTimes();
		}
	}
	
	/***
	 * 当前登录用户的信封列表
	 * @return
	 */
	public ArrayList<LetterListitem> getCurrentLetters(){
		if(currentPhone == null)return null;
		return this.loadLetters(currentPhone);
	}
	
	/***
	 * 获取信封列表，只用作展示，如需修改则用到addLetter...();等
	 * @param uid
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<LetterListitem> loadLetters(String uid){
		loadUserTimes();
		// Only phones present in the time map have a stored list. For any other phone, the list
		// already in memory is returned as is, or a new empty one if there is none.
		if(userTimes == null || !userTimes.containsKey(uid)){
			if(letters == null){ //如果缓存没有这个用户，而内存有了，那么就算了。
				letters = new ArrayList<LetterListitem>();
			}
			return letters;
		}
		String json = activity.prefs.getString("letter_list" + uid, null);
		// If the stored JSON is empty, the previous in-memory list is kept and returned.
		if(!TextUtils.isEmpty(json)){
			letters = new Gson().fromJson(json, new TypeToken<ArrayList<LetterListitem>>(){}.getType());
		}
		if(letters == null){
			letters = new ArrayList<LetterListitem>();
		}
		return letters;
	}
	
	/***
	 * 在不改变letters的情况下直接存储到缓存中，有可能是别的用户。
	 * @param uid
	 */
	public synchronized void saveLetters(String uid){
		// Serializes whatever letters currently holds, so callers must load or edit the list for
		// uid before calling.
		touchUser(uid);
		activity.prefs.edit()
			.putString("letter_list" + uid, new Gson().toJson(letters))
			.commit();
		gcLetters();
	}
	
	/***
	 * 将letters存起来
	 */
	public synchronized void saveCurrentLetters(){
		if(currentPhone == null)return;
		this.saveLetters(currentPhone);
	}
	
	/***
	 * 添加letter到当前用户的最前面。
	 * @param letter
	 */
	public void addLetter(LetterListitem letter){
		addLetterTo(currentPhone, letter, true);
	}
	
	/***
	 * 添加letter到送给uid的最前面。
	 * @param uid
	 * @param letter
	 * @param orderByTime 为true时先去掉重复项再插入
	 */
	public void addLetterTo(String uid, LetterListitem letter, boolean orderByTime){
		// For another phone, the current user's list is set aside so that getLetters loads uid's
		// list; the saved reference is restored after saving.
		boolean otherUser = !TextUtils.equals(uid, currentPhone);
		ArrayList<LetterListitem> kept = letters;
		if(otherUser) letters = null;
		if(letters == null){
			letters = getLetters(uid);
		}
		if(letters == null) letters = new ArrayList<LetterListitem>();
		// With orderByTime, the letter moves to the front: an equal entry is removed first, and a
		// null letter is ignored. Without it, the letter is inserted at index 0 as is, even when
		// null.
		if(orderByTime){
			if(letter != null){
				if(letters.contains(letter)){
					letters.remove(letter);
				}
				letters.add(0, letter);
			}
		}else{
			letters.add(0, letter);
		}
		saveLetters(uid);
		if(otherUser) letters = kept;
	}
	
	/***
	 * 删除当前用户的某个letter
	 * @param letter
	 * @return 是否删除成功
	 */
	public boolean removeCurrentLetter(LetterListitem letter){
		return removeLetter(currentPhone, letter);
	}
	
	/***
	 * 删除指定用户的某个letter
	 * @param phone
	 * @param letter
	 * @return 是否删除成功
	 */
	public boolean removeLetter(String phone, LetterListitem letter){
		boolean otherUser = !TextUtils.equals(phone, currentPhone);
		ArrayList<LetterListitem> kept = letters;
		if(otherUser) letters = null;
		ArrayList<LetterListitem> temp = getLetters(phone);
		boolean flag = false;
		if(temp != null){
			// An empty stored list also drops the phone's timestamp. The flag is true only when an
			// equal letter was found and removed.
			if(temp.size() == 0){
				removeUser(phone);
			}else{
				if(letter != null){
					flag = temp.remove(letter);
					this.saveLetters(phone);
				}
			}	
		}
		if(otherUser) letters = kept;
		return flag;
	}
	
	/***
	 * 清除某个用户的信封列表缓存。
	 * @param uid
	 */
	public void clearLetters(String uid){
		removeUser(uid);
		activity.prefs.edit().remove("letter_list" + uid).commit();
	}
	
	/***
	 * 判断letters里是否包含当前用户的某个信封
	 * @param letter
	 * @return
	 */
	public boolean containsLetter(LetterListitem letter){
		// The list is loaded only when memory is empty; otherwise the list already loaded is
		// searched.
		getLetters(FriendshipManager.getInstance().getCurrentFriend().phone_number);//加载内容
		return letters.contains(letter);
	}
	
	/**
	 * 每15天执行一次，清除超过30天未更新的用户缓存
	 */
	public void gcLetters(){
		long time = activity.prefs.getLong("gc_letter_list_time", 0);
		// The first call only records a baseline time, so the first sweep happens at least 15 days
		// later.
		if(time == 0){
			time = System.currentTimeMillis();
			activity.prefs.edit().putLong("gc_letter_list_time", time).commit();
		}
		
		//每15天执行一次。
		if(System.currentTimeMillis() - time > 15 * 24 * 60 * 60 * 1000){
			loadUserTimes();
			if(userTimes != null)
			for (Map.Entry<String, Long> entry : new HashMap<String, Long>(userTimes).entrySet()) {
				if(System.currentTimeMillis() - entry.getValue() > 30L * 24 * 60 * 60 * 1000){ //如果超过30天，那么直接清除
					clearLetters(entry.getKey());
				}
			}
			activity.prefs.edit().putLong("gc_letter_list_time", System.currentTimeMillis()).commit();
		}
	}
	
	/**
	 * 清除内存中加载的信封列表和用户记录。
	 */
	public void clearCache() {
		letters = null;
		userTimes = null;
		System.gc();
	}
	
	/***
	 * 获取信封列表对象，内存中没有时才从缓存加载。
	 * @param uid
	 * @return
	 */
	public ArrayList<LetterListitem> getLetters(String uid){
		// Loads only when uid is non-empty and no list is in memory. Otherwise it returns the
		// cached list, which may be null.
		if(!TextUtils.isEmpty(uid) && letters == null){
			loadLetters(uid);
		}
		return letters;
	}
}
