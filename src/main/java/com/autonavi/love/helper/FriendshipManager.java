/*
 * Keeps the process-wide friendship list and the selected position, loading and storing the list
 * as JSON in the application's shared preferences. The element at index 0 is treated as the
 * current user: saving keys the list by its phone number, and addFriend never replaces it.
 * selectFriend, removeFriend and getSelectedFriend share selectedIndex. Selecting a friend
 * triggers a uid check or refresh, plus a stay list load in MainActivity.
 */
package com.autonavi.love.helper;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.autonavi.love.MainActivity;
import com.autonavi.love.MyApplication;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.data.Profile;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class FriendshipManager {

    /**
     * volatile makes the double-checked creation in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile FriendshipManager instance;
    public ArrayList<Friendship> friendships = new ArrayList<Friendship>();
    public int selectedIndex = 0;

    public static FriendshipManager getInstance() {
        if (instance == null) {
            synchronized (FriendshipManager.class) {
                if (instance == null) {
                    instance = new FriendshipManager();
                }
            }
        }
        return instance;
    }

    private FriendshipManager() {
    }

    /**
     * Replaces the list rather than merging into it. An empty uid, a missing key or JSON that
     * parses to null each yield a new empty list. selectedIndex is left as it was, so it may now
     * exceed the list, and getSelectedFriend then returns null.
     */
    public ArrayList<Friendship> loadFriendships(String uid) {
        if (!TextUtils.isEmpty(uid)) {
            String data = MyApplication.sharedPreferences.getString(uid, null);// 好友列表
            if (data != null)
                friendships = new Gson().fromJson(data, new TypeToken<ArrayList<Friendship>>() {
                }.getType());
            else
                friendships = new ArrayList<Friendship>();
            if (friendships == null)
                friendships = new ArrayList<Friendship>();
        } else {
            friendships = new ArrayList<Friendship>();
        }
        return friendships;
    }

    /**
     * With an empty list no friendship JSON is written and uid stays empty. The service switch
     * then goes under the bare key_service_switch key, and key_current_user is stored as an empty
     * string.
     */
    public void saveFriendships() {
        String uid = "";
        SharedPreferences.Editor e = MyApplication.sharedPreferences.edit();
        Profile currentUser = getCurrentFriend();
        if (currentUser != null) {
            uid = currentUser.phone_number;
            e.putString(currentUser.phone_number, new Gson().toJson(friendships));// 好友列表
        }
        e.putBoolean("key_service_switch" + uid, MainActivity.serviceEnabled)
                .putString("key_current_user", uid).commit();
    }

    public Friendship getCurrentFriend() {
        if (friendships != null && !friendships.isEmpty())
            return friendships.get(0);
        return null;
    }

    public Friendship getSelectedFriend() {
        // size - 1 >= selectedIndex is the upper bound check: with three friends, index 2 returns
        // the third and index 3 returns null.
        if (friendships != null && friendships.size() - 1 >= selectedIndex) {
            return friendships.get(selectedIndex);
        }
        return null;
    }

    public String getSelectedUid() {
        if (getSelectedFriend() == null)
            return null;
        return friendships.get(selectedIndex).uid;
    }

    public boolean removeFriend(Friendship friendship) {
        friendship.setInvalid();
        int index = friendships.indexOf(friendship);
        // Removing the selected friend selects index 0 before the removal happens. Removing an
        // earlier entry shifts the selection down: with selectedIndex 3 and the removed entry at
        // 1, it becomes 2 and still points at the same friend.
        if (getSelectedFriend().uid.equals(friendship.uid))
            selectFriend(0);
        else if (index >= 0 && index < selectedIndex)
            selectedIndex--;
        return friendships.remove(friendship);
    }

    public void addFriend(Friendship friendship) {
        // Starts at 1 so the current user at index 0 is never replaced. An existing entry with the
        // same phone number is dropped and the new one appended, so a re-added friend moves to the
        // end.
        for (int i = 1; i < friendships.size(); i++) {
            if (friendships.get(i).phone_number
                    .equals(friendship.phone_number)) {
                friendships.remove(i);
                break;
            }
        }
        friendships.add(friendship);
    }

    public void selectFriend(int pos) {
        if (selectedIndex != pos)
            selectedIndex = pos;
        // pos must be a valid index, since ArrayList.get throws otherwise.
        Friendship currentFriendship = friendships.get(selectedIndex);
        if (currentFriendship != null) {
            // Blocked friends only get their uid checked. Others are refreshed and, when the
            // foreground activity is MainActivity, their stay list is loaded.
            if (currentFriendship.isBlocked()) {
                checkFriendUid(currentFriendship.uid, false);
            } else {
                refreshFriend(currentFriendship.uid, false);
                if (MyApplication.fragmentActivity != null && MyApplication.fragmentActivity instanceof MainActivity) {
                    ((MainActivity) MyApplication.fragmentActivity).profileSync.loadStayList(currentFriendship.uid);
                }
            }
        }
    }

    /**
     * No MainActivity or an empty uid counts as the current user. An empty currentUid matches no uid.
     */
    public boolean isCurrentUser(String uid) {
        MainActivity activity = MyApplication.fragmentActivity instanceof MainActivity
                ? (MainActivity) MyApplication.fragmentActivity : null;
        if (activity == null)
            return true;
        else if (TextUtils.isEmpty(uid))
            return true;
        else if (TextUtils.isEmpty(activity.currentUid))
            return false;
        else
            return uid.equals(activity.currentUid);
    }

    public void refreshFriend(String uid, boolean checkProfile) {
    }

    public void checkFriendUid(String uid, boolean checkProfile) {
        String currentUid = getSelectedUid();
        if (!TextUtils.isEmpty(currentUid) && !uid.equals(currentUid)) {
        }
    }
}
