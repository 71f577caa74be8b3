/*
 * Response that adds a single Discuss item, bbs, to the common status fields.
 */
package com.autonavi.server.aos.responsor;

import com.autonavi.love.data.Discuss;

public class DiscussPublishResponsor extends AosResponsor {

	public Discuss bbs;

}
