/*
 * Keeps one shared holder, created under a class lock on the first call; only that call's activity
 * is stored, and later arguments are ignored.
 */
package com.autonavi.love.helper;

import com.autonavi.love.MainActivity;

public class MainActivityHolder
{
	private MainActivity activity = null;
	private static MainActivityHolder instance;

	public static MainActivityHolder getInstance(MainActivity activity)
	{
		synchronized (MainActivityHolder.class)
		{
			if (instance == null) instance = new MainActivityHolder(activity);
			return instance;
		}
	}

	private MainActivityHolder(MainActivity activity)
	{
		this.activity = activity;
	}
}
