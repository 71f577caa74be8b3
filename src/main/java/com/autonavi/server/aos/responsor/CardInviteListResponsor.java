/*
 * Response that adds two Friendship lists to the common fields: users and not_open_users, as the
 * existing comments describe.
 */
package com.autonavi.server.aos.responsor;

import com.autonavi.love.data.Friendship;

import java.util.List;

public class CardInviteListResponsor extends AosResponsor {
	/**
	 * 已开通名片
	 */
	public List<Friendship> users;
	
	/**
	 * 未开通名片
	 */
	public List<Friendship> not_open_users;

}
