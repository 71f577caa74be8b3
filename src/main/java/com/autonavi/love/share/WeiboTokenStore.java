/*
 * Saves and restores the Weibo Oauth2AccessToken as three values in a private SharedPreferences
 * file. saveToken writes the uid, the token and the expiry time, and load rebuilds a token from
 * them, using "" and 0 for anything missing.
 */
package com.autonavi.love.share;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Weibo sign-in token in SharedPreferences.
 */
public class WeiboTokenStore {
	private static final String PREFERENCES_NAME = "weibo_token";
	private static final String KEY_UID = "uid";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_EXPIRES_TIME = "expires_time";

	public static void saveToken(Context context, Oauth2AccessToken token) {
		// MODE_PRIVATE keeps the file readable only by this app.
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(KEY_UID, token.getUid());
		editor.putString(KEY_ACCESS_TOKEN, token.getToken());
		editor.putLong(KEY_EXPIRES_TIME, token.getExpiresTime());
		// commit writes synchronously, so a load right after saveToken reads the new values.
		editor.commit();
	}

	/**
	 * Never null: with nothing stored the token is empty, so it is not a valid session.
	 */
	public static Oauth2AccessToken load(Context context) {
		Oauth2AccessToken token = new Oauth2AccessToken();
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		token.setUid(pref.getString(KEY_UID, ""));
		token.setToken(pref.getString(KEY_ACCESS_TOKEN, ""));
		token.setExpiresTime(pref.getLong(KEY_EXPIRES_TIME, 0));
		return token;
	}
}
