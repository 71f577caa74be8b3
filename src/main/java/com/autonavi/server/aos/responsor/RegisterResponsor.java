/*
 * Response that adds a Profile, not a Friendship, and a friendships list to the common fields.
 * type defaults to 1.
 */
package com.autonavi.server.aos.responsor;

import com.autonavi.love.data.Friendship;
import com.autonavi.love.data.Profile;

import java.util.ArrayList;

public class RegisterResponsor extends AosResponsor {
	public int type = 1;

	public ArrayList<Friendship> friendships;
	
	public Profile profile;
}
