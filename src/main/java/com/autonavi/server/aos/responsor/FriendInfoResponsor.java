/*
 * Response for a friend's details. It adds a profile, a friendship, a favorites list, an invite
 * and a card setting to the common fields. invite_status defaults to -1.
 */
package com.autonavi.server.aos.responsor;

import com.autonavi.love.data.CardSetting;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.data.Invite;
import com.autonavi.love.data.Zfavorite;

import java.util.List;

public class FriendInfoResponsor extends AosResponsor {
	public Friendship profile;
	public Friendship friendship;
	public List<Zfavorite> favorites;
	public int invite_status = -1;
	
	public Invite invite;
	public CardSetting card_setting;
	
}
