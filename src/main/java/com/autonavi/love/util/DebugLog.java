/*
 * Writes debug messages under the "love" tag, but only while the static flag is on.
 */
package com.autonavi.love.util;

import android.util.Log;

public class DebugLog {
	public static boolean enabled = true; 
	public static void debug(String message){
		if(enabled)
			Log.d("love", message);
	}
}
