/*
 * Reads app settings from the default SharedPreferences and the app version from the
 * PackageManager. getPrefs wraps the application context, so a Prefs never holds an Activity.
 * getString supplies the server_url resource as the default only for KEY_SERVER_URL, while
 * getValue always defaults to "".
 */
package com.autonavi.love.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.preference.PreferenceManager;

import com.autonavi.love.R;

/**
 * Settings kept in the default SharedPreferences. The API base URL (KEY_SERVER_URL, ends with "/")
 * defaults to the string resource server_url.
 */
public class ConfigUtil {
	public static final String KEY_SERVER_URL = "server_url";
	public static final String KEY_DICTIONARY = "dictionary";

	public static Prefs getPrefs(Context context) {
		return new Prefs(context.getApplicationContext());
	}

	/** The installed versionName, "" if it can't be read. */
	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			return "";
		}
	}

	public static class Prefs {
		private final Context context;
		private final SharedPreferences sp;

		Prefs(Context context) {
			this.context = context;
			sp = PreferenceManager.getDefaultSharedPreferences(context);
		}

		/** The stored value; for KEY_SERVER_URL the resource default, else "" when nothing is stored. */
		public String getString(String key) {
			// Example: with nothing stored, getString(KEY_SERVER_URL) returns the resource value,
			// while getValue(KEY_SERVER_URL) returns "".
			return sp.getString(key, KEY_SERVER_URL.equals(key) ? context.getString(R.string.server_url) : "");
		}

		/** The stored value, "" when nothing is stored. */
		public String getValue(String key) {
			return sp.getString(key, "");
		}
	}
}
