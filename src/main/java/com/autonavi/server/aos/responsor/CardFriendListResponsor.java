/*
 * Response that adds a users list of CardFriendInfo entries to the common fields.
 */
package com.autonavi.server.aos.responsor;

import com.autonavi.love.data.CardFriendInfo;

import java.util.ArrayList;

public class CardFriendListResponsor extends AosResponsor {
	
	public ArrayList<CardFriendInfo> users;

}
