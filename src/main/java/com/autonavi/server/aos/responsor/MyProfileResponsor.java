/*
 * Response for the user's own page. It adds a Friendship profile, a Zfavorite list and a Visitor
 * list to the common fields.
 */
package com.autonavi.server.aos.responsor;

import com.autonavi.love.data.Friendship;
import com.autonavi.love.data.Visitor;
import com.autonavi.love.data.Zfavorite;

import java.util.ArrayList;
import java.util.List;

public class MyProfileResponsor extends AosResponsor {

	/**
	 * 我的profile信息
	 */
	public Friendship profile;

	/**
	 * 我常去的地点
	 */
	public List<Zfavorite> favorites;

	/**
	 * 最近访客
	 */
	public ArrayList<Visitor> visitors;
}
