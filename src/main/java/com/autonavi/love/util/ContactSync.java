/*
 * Loads the device's phone contacts through a support-library cursor loader and keeps each number
 * that PhoneValidator accepts. It can then turn them into JSON with Gson, encrypt that with
 * DesCipher and send it through HttpHelper. The server reply's Friendship entries are matched back
 * to local contact names by phone number and sorted by pinyin. One shared instance holds the
 * loaded, uploaded and uploadRequested flags that gate every upload, so an upload does nothing
 * until onLoadFinished has run.
 */
package com.autonavi.love.util;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.autonavi.love.MyApplication;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.server.aos.request.ContactRequest;
import com.autonavi.server.aos.responsor.UploadContactResponsor;
import com.autonavi.server.aos.serverkey;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ContactSync implements LoaderManager.LoaderCallbacks<Cursor> {

	private List<ContactEntry> contacts = new ArrayList<>();
	private List<Friendship> allFriends = new ArrayList<Friendship>();
	/**
	 * Stays null until getFriendList(true) creates a copy; startLoading and loadAndUpload drop it
	 * again.
	 */
	private List<Friendship> filteredFriends;
	private NameComparator comparator = new NameComparator();
	private boolean ready;
	public boolean loaded;
	public boolean uploaded;
	/**
	 * When true, loadContacts starts an upload as soon as the cursor has been read.
	 */
	private boolean uploadRequested;
	private FragmentActivity activity;
	private ContactCallback callback;
	private FriendCallback uploadCallback;
	private boolean busy;
	/**
	 * Replaced by each successful response that carries a contact list; addFriend only works once
	 * it is set.
	 */
	private List<Friendship> friends;
	
	/**
	 * Class initialization of the holder creates the instance on the first getInstance call.
	 */
	private static class SingletonHolder {
		public static final ContactSync INSTANCE = new ContactSync();
	}

	private ContactSync() {
	}

	public static ContactSync getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * Resets all flags and starts loader 0 without uploading. If loader 0 already exists for this
	 * activity, initLoader reuses it instead of querying again.
	 */
	public void startLoading(FragmentActivity activity, ContactCallback callback) {
		this.callback = callback;
		this.activity = activity;
		loaded = false;
		busy = false;
		if(filteredFriends != null){
			filteredFriends.clear();
			filteredFriends = null;
		}
		
		ready = false;
		uploaded = false;
		uploadRequested = false;
		activity.getSupportLoaderManager().initLoader(0, null, this);
	}

	/**
	 * Same reset as startLoading, but uploadRequested is true, so loadContacts calls
	 * uploadContacts with this callback after loading.
	 */
	public void loadAndUpload(FragmentActivity activity, FriendCallback callback) {
		this.activity = activity;
		loaded = false;
		busy = false;
		if(filteredFriends != null){
			filteredFriends.clear();
			filteredFriends = null;
		}
		
		ready = false;
		uploaded = false;
		uploadRequested = true;
		this.uploadCallback = callback;
		activity.getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String uriStr = "content://com.android.contacts/data/phones";
		Uri uri = Uri.parse(uriStr);
		// loadContacts reads these columns by position: index 1 is the name and index 2 is the
		// number.
		String[] projection = new String[] { android.provider.ContactsContract.Contacts._ID, "display_name", "data1", "data2" };
		String selection = null;
		String selectionArgs[] = null;
		String sortOrder = "sort_key COLLATE LOCALIZED asc";
		CursorLoader loader = new CursorLoader(activity, uri, projection, selection, selectionArgs, sortOrder);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		loadContacts(loader, cursor);
	}

	public void loadContacts(Loader<Cursor> cursorLoader, Cursor cursor) {
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();

				contacts.clear();
				// Example: "+86 139-0000-0000" is trimmed, loses "+86", then loses its dashes and
				// spaces, leaving "13900000000" for validation.
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
					String name = cursor.getString(1);
					String cellphone = cursor.getString(2);
					if (cellphone.trim().startsWith("+86")) {
						cellphone = cellphone.trim().substring(3);
					}
					cellphone = cellphone.replace("-", "");
					cellphone = cellphone.replace(" ", "");
					if (PhoneValidator.isValidPhone(cellphone)) {
						contacts.add(new ContactEntry(name, cellphone));
					}
				}

				// Only runs when the cursor has rows; an empty or null cursor leaves contacts as
				// it was and skips the callback.
				if (callback != null) {
					callback.onContacts(contacts);
				}
			}
		}
		// Set even for an empty or null cursor, so a pending upload sends whatever list contacts
		// already holds.
		loaded = true;
		if (uploadRequested) {
			uploadContacts(uploadCallback);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
	}

	/**
	 * Before loading finishes, the direct call returns at once and the request is replayed by
	 * loadContacts, which passes uploadCallback.
	 */
	public void upload() {
		if (!loaded) {
			uploadRequested = true;
		}
		uploadContacts(null);
	}

	public void uploadContacts(final FriendCallback callback) {
		// Allows at most one successful upload per reset; later calls return until startLoading or
		// loadAndUpload clears uploaded.
		if (contacts == null || !loaded || uploaded) {
			return;
		}
		Gson gson = new Gson();
		String json = gson.toJson(contacts);
		try {
			DesCipher des = DesCipher.getInstance(serverkey.getSsoKey());
			String base64 = des.encryptToBase64(json);
			ContactRequest request = new ContactRequest(MyApplication.getInstance());
			TypeToken<UploadContactResponsor> token = new TypeToken<UploadContactResponsor>() {
			};
			HttpHelper.getWithQuery(MyApplication.getInstance(), request.buildUrl(), base64, token, new FutureCallback() {
				@Override
				public void onCompleted(Exception e, Object data) {
					handleResponse(e, (UploadContactResponsor) data);
				}

				public void handleResponse(Exception e, UploadContactResponsor responsor) {
					// The callback runs asynchronously; success clears the pending request so no
					// further load triggers another upload.
					if (responsor != null && responsor.result) {
						uploadRequested = false;
						uploaded = true;
						if(responsor.contactList != null){
							friends = responsor.contactList;
							// Each friend gets the name of the local contact with an equal number;
							// when several contacts share the number, the last one wins.
							for(int i = 0 ; i < friends.size() ; i++){
								friends.get(i).reset();
								for(int j = 0 ; j < contacts.size() ; j++){
									if(friends.get(i).phone_number.equals(contacts.get(j).number)){
										friends.get(i).contactName = contacts.get(j).name;
									}
								}
							}
						}
						// If the reply has no contact list, friends keeps its earlier value, which
						// is passed to the callback again.
						if (friends != null) {
							Collections.sort(friends, comparator);
							allFriends = friends;
						}
						if (callback != null) {
							callback.onFriends(friends);
						}
						uploadCallback = null;
					} else {
						if (callback != null) {
							callback.onFriends(null);
						}
						uploadCallback = null;
					}
				}
			});
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public List<Friendship> getFriends() {
		return friends;
	}

	/**
	 * After a successful upload, allFriends is the same list, so the unfiltered view sees the
	 * addition in sorted order.
	 */
	public void addFriend(Friendship friend) {
		if(friends == null || friend == null){
			return;
		}
		friends.add(friend);
		Collections.sort(friends, comparator);	
		
	}

	public static interface ContactCallback {

		void onContacts(List<ContactEntry> contacts);

	}

	public static interface FriendCallback {

		void onFriends(List<Friendship> friends);

	}

	public static class ContactEntry {

		private String name;
		private String number;

		public ContactEntry(String name, String number) {
			this.name = name;
			this.number = number;
		}

		public String getName() {
			return name;
		}

		public String getNumber() {
			return number;
		}

	}
	
	/**
	 * Compares pinyin forms lowercased under Locale.CHINA; arguments that are not Friendship throw
	 * ClassCastException.
	 */
	public static class NameComparator implements Comparator<Object> {

		@Override
		public int compare(Object o1, Object o2) {

			Friendship p1 = (Friendship) o1;
			Friendship p2 = (Friendship) o2;
			return compareNames(p1, p2);
		}

		public int compareNames(Friendship p1, Friendship p2) {
			String name1 = p1.getName();
			String name2 = p2.getName();

			name1 = PinyinUtil.toPinyin(name1);
			name2 = PinyinUtil.toPinyin(name2);

			return name1.toLowerCase(Locale.CHINA).compareTo(name2.toLowerCase(Locale.CHINA));
		}
	}
	
	public List<ContactEntry> getContacts(){
		return contacts;
	}
	
	
	/**
	 * Refills an existing filtered copy from allFriends; it does nothing until getFriendList(true)
	 * has made one.
	 */
	public void refreshFiltered(){
		if(filteredFriends != null){
			filteredFriends.clear();
			filteredFriends.addAll(allFriends);
		}
	}
	
	/**
	 * With filtering, it returns one reusable copy that callers may change; without it, it returns
	 * the shared list itself.
	 */
	public List<Friendship> getFriendList(boolean filtering){
		if(filtering){
			if(filteredFriends == null){
				filteredFriends = new ArrayList<Friendship>(allFriends);
			}
			return filteredFriends;
		}else{
			return allFriends;
		}
	}
}
