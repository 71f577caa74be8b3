/*
 * Reads the screen width and height in pixels from the context's resources, and the status bar
 * height from the android status_bar_height dimension, looked up by name at run time.
 */
package com.autonavi.love.util;

import android.content.Context;

public class ScreenUtils {

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Height of the system status bar, 0 when the platform defines none.
	 */
	public static int getStatusBarHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}
}
