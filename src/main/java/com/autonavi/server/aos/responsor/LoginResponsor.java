/*
 * Response that adds the user's own Friendship profile and a friendships list to the common
 * fields.
 */
package com.autonavi.server.aos.responsor;

import com.autonavi.love.data.Friendship;

import java.util.ArrayList;

public class LoginResponsor extends AosResponsor {
	public Friendship profile;
	public ArrayList<Friendship> friendships;
}
