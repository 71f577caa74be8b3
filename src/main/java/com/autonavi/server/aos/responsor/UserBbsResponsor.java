/*
 * Response that adds the bbs_list of MyBbs entries to the common status fields.
 */
package com.autonavi.server.aos.responsor;

import com.autonavi.love.data.MyBbs;

import java.util.ArrayList;

public class UserBbsResponsor extends AosResponsor {
	public ArrayList<MyBbs> bbs_list;

}
