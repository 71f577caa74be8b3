/*
 * Response that combines four parts with the common fields: one Feed stay_info, Discuss and Memo
 * lists, and a Level. Any of these may be absent, since none is given a default.
 */
package com.autonavi.server.aos.responsor;

import com.autonavi.love.data.Discuss;
import com.autonavi.love.data.Feed;
import com.autonavi.love.data.Level;
import com.autonavi.love.data.Memo;

import java.util.ArrayList;

public class TrendResponsor extends AosResponsor {

	public Feed stay_info;
	public ArrayList<Discuss> bbs_list;
	public Level level;
	public ArrayList<Memo> memo_list;

}
