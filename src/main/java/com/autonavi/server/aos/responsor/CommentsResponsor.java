/*
 * Response that combines three parts with the common fields: a Discuss item, its Favorite entries
 * and its Reply comments.
 */
package com.autonavi.server.aos.responsor;

import com.autonavi.love.data.Discuss;
import com.autonavi.love.data.Favorite;
import com.autonavi.love.data.Reply;

import java.util.List;

public class CommentsResponsor extends AosResponsor {
	public List<Favorite> favour_users;
	public Discuss bbs;
	public List<Reply> comments;
}
