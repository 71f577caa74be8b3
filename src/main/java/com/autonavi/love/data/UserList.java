/*
 * Plain holder with no behaviour; last_startTime is already in the unit TimeFormatter.getDaysSince
 * takes.
 */
package com.autonavi.love.data;

/**
 * One row of stay/poi_users: a user who stayed at the place and when (last_startTime, seconds).
 */
public class UserList {
	public Profile profile;
	public long last_startTime;
}
