/*
 * Response that adds a foot_list of Feed entries and a single Level object to the common status
 * fields.
 */
package com.autonavi.server.aos.responsor;

import com.autonavi.love.data.Feed;
import com.autonavi.love.data.Level;

import java.util.List;

public class MyFootPrintResponsor extends AosResponsor {

	public List<Feed> foot_list;
	/**
	 * level 级别
	 */
	public Level level;

}
