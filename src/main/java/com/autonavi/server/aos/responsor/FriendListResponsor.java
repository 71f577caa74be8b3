/*
 * Response that adds the friendships list of Friendship entries to the common fields.
 */
package com.autonavi.server.aos.responsor;

import com.autonavi.love.data.Friendship;

import java.util.ArrayList;

public class FriendListResponsor extends AosResponsor {
	public ArrayList<Friendship> friendships;
}
