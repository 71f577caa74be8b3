/*
 * Stores any object as Gson JSON text under a key in the default SharedPreferences, and reads it
 * back with a TypeToken that carries the generic type.
 */
package com.autonavi.love.helper;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class JsonPrefs {
	public static <T> void putJson(Context context, String key, T value) {
		// A null value is written as an empty string, which getJson treats as absent and maps back
		// to null.
		if(value == null)PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
		.edit()
		.putString(key, "")
		.commit();
		else
		PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
			.edit()
			.putString(key, new Gson().toJson(value))
			.commit();
		
	}
	public static <T> T getJson(Context context, String key, TypeToken<T> token) {
		String json = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
				.getString(key, null);
		if(!TextUtils.isEmpty(json)) {
			return (T) new Gson().fromJson(json, token.getType());
		}
		return null;
	}
}
