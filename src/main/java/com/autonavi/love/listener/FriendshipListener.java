/*
 * Callback given a uid and its Friendship when that friendship changes.
 */
package com.autonavi.love.listener;

import com.autonavi.love.data.Friendship;

public interface FriendshipListener {
	public void onFriendshipChanged(String uid, Friendship f);
}
