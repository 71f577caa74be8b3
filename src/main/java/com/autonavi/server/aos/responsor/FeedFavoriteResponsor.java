/*
 * Response that adds a single Favour object, from the notice package, to the common fields.
 */
package com.autonavi.server.aos.responsor;

import com.autonavi.love.data.notice.Favour;

public class FeedFavoriteResponsor extends AosResponsor {
	/**
	 * 赞
	 */
	public Favour favour;
}
