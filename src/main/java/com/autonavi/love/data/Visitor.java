/*
 * Records one visitor, as a Friendship, together with the visit time.
 */
package com.autonavi.love.data;

public class Visitor {
	 public	Friendship profile;
	 public long visit_time;
}
