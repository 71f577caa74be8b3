/*
 * Response that adds the bbs_list of Discuss entries to the common status fields.
 */
package com.autonavi.server.aos.responsor;

import com.autonavi.love.data.Discuss;

import java.util.ArrayList;

public class DiscussListResponsor extends AosResponsor {
	public ArrayList<Discuss> bbs_list;
}
