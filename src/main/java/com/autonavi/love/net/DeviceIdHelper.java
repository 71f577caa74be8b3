/*
 * Produces one device identifier per process by trying, in order, the telephony device id, the
 * secure Android id, the Wi-Fi MAC address and finally a randomly generated value. The first
 * non-empty result is cached in a static field, so later calls return it without touching system
 * services. A generated value is also written to the default SharedPreferences under the key diu.
 */
package com.autonavi.love.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Random;

public class DeviceIdHelper {

	/**
	 * Process-wide cache; once non-empty it is returned unchanged for the rest of the process.
	 */
	private static String deviceId = null;

	private static String emptyValue = "";

	/**
	 * 取得手机设备的id
	 */
	public static String getDeviceId2(Context context) {
		String id = null;

		// 首先查找内存中是否存在
		if (!TextUtils.isEmpty(deviceId)) {
			id = deviceId;

		} else {
			// 然后查找Phone是否存在
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Each later fallback runs only while deviceId is still null or empty, so the first
			// source that yields text wins.
			deviceId = tm.getDeviceId();
			if (TextUtils.isEmpty(deviceId)) {
				// 是否存在Pseudo-Unique ID
				deviceId = Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID);
			}

			if (TextUtils.isEmpty(deviceId)) {
				// 是否存在 mac地址
				WifiManager wifi = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				WifiInfo info = wifi.getConnectionInfo();
				// Reached only when both earlier sources gave nothing.
				deviceId = info.getMacAddress();
			}
			// Same test as TextUtils.isEmpty; a generated id always starts with AND, so after this
			// step the result is never empty.
			if (deviceId == null || deviceId.length() <= 0) {
				deviceId = generateAndSaveId(context);
			}
			id = deviceId;
		}

		return id;
	}

	// 生成随机id并保存到默认SharedPreferences
	private static String generateAndSaveId(Context context) {
		String deviceId = null;
		// The form is AND, then a number from 1000 to 9998, then the current time in milliseconds.
		// The unsigned shift makes the random int non-negative, % 8999 gives 0 to 8998, and +1000
		// moves that range up. For example, a shifted value of 20000 gives 2002 + 1000 = 3002, so
		// the id is AND3002 followed by the millis.
		deviceId = "AND"
				+ String.valueOf(((new Random().nextInt() >>> 1) % 8999) + 1000)
				+ System.currentTimeMillis();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
				context.getApplicationContext()).edit();
		editor.putString("diu", deviceId);
		// commit writes synchronously and returns a success flag, which is ignored here.
		editor.commit();
		return deviceId;
	}

}
