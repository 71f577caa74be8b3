/*
 * Plain field holder for a time and two strings; unlike the classes around it, it is not
 * Parcelable.
 */
package com.autonavi.love.data;

public class Diary {

	public long time;
	public String content;
	public String stay;
}
