/*
 * Response that adds the user_list of UserList entries to the common status fields.
 */
package com.autonavi.server.aos.responsor;

import com.autonavi.love.data.UserList;

import java.util.ArrayList;

public class PoiUserResponsor extends AosResponsor {
	public ArrayList<UserList> user_list;
}
