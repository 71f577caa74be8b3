/*
 * Loads the serverkey native library when the class initializes, so the native body of getSsoKey
 * can be linked.
 */
package com.autonavi.server.aos;

public class serverkey {
	static {
		try {
			System.loadLibrary("serverkey");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public native static String getSsoKey();
}
