/*
 * Common base for every response type here. It holds the status code, login flag, timestamp,
 * result flag, message and an optional Notice that all subclasses inherit.
 */
package com.autonavi.server.aos.responsor;

import com.autonavi.love.data.Notice;

public class AosResponsor {

	/** server api version */
	protected String version = "";

	public int code = 0;

	public boolean is_login;

	public long timestamp;

	public boolean result;

	public String message = "";

	/**
	 * 有一个新的通知
	 */
	public Notice notice;

}
