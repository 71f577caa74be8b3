/*
 * Response that adds a comments list of Reply entries to the common status fields.
 */
package com.autonavi.server.aos.responsor;

import com.autonavi.love.data.Reply;

import java.util.List;

public class UserMessagesResponsor extends AosResponsor {
	public List<Reply> comments;
}
