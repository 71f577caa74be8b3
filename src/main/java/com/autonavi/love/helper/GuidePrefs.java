/*
 * Reads and writes one-shot UI flags in the default SharedPreferences. The guide and first-stay
 * flags start false and are set true once shown. The help flag starts true until disableHelp
 * clears it. Help state is also cached in a static field, so only the first shouldShowHelp call in
 * a process reads preferences.
 */
package com.autonavi.love.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class GuidePrefs {
	/**
	 * 0 means not read yet, 1 means show help, 2 means hide help.
	 */
	private static int helpState = 0;

	/**
	 * 新手引导是否已显示
	 */
	public static boolean isGuideShown(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		return sp.getBoolean("guide_v1", false);
	}

	/**
	 * 记录新手引导已显示
	 */
	public static void setGuideShown(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		sp.edit().putBoolean("guide_v1", true).commit();
	}

	/**
	 * first_stay提示是否已显示
	 */
	public static boolean isFirstStayShown(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		return sp.getBoolean("first_stay", false);
	}
	
	public static void setFirstStayShown(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		sp.edit().putBoolean("first_stay", true).commit();
	}

	public static boolean shouldShowHelp(Context context) {
		if(helpState == 0) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
			// A missing key defaults to true, so help shows on a fresh install.
			if(sp.getBoolean("help_v1", true)) {
				helpState = 1;
			}else {
				helpState = 2;
			}
		}
		if(helpState == 1) {
			return true;
		}else {
			return false;
		}
	}

	public static void disableHelp(Context context) {
		// The cache is updated first, so later calls skip preferences.
		helpState = 2;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		sp.edit().putBoolean("help_v1", false).commit();
	}
}
