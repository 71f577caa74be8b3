/*
 * Holds an avatar, a name, two times and a message type for one entry.
 */
package com.autonavi.love.data;

public class RouteFriend {
	public String avatar;
	public long create_time;
	public int type;// 消息类型

	public String name;
	public long time;
}
