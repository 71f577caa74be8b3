/*
 * Response that adds a contactList of Friendship entries to the common status fields.
 */
package com.autonavi.server.aos.responsor;

import com.autonavi.love.data.Friendship;

import java.util.List;

public class OptionFriendsResponsor extends AosResponsor {

	public List<Friendship> contactList;
}
