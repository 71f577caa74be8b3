/*
 * Response that adds a list of MoreInviteResult entries to the common status fields.
 */
package com.autonavi.server.aos.responsor;

import com.autonavi.love.data.MoreInviteResult;

import java.util.ArrayList;

public class AddMoreRouteFriendsResponsor extends AosResponsor {
	public ArrayList<MoreInviteResult> resultList;
}
