/*
 * Response that adds the published Reply, held as comment, to the common fields.
 */
package com.autonavi.server.aos.responsor;

import com.autonavi.love.data.Reply;

public class CommentsPublishResponsor extends AosResponsor {
	public Reply comment;
}
