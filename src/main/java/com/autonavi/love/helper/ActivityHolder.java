/*
 * Keeps the MainActivity given to its constructor in a private field.
 */
package com.autonavi.love.helper;

import com.autonavi.love.MainActivity;

public class ActivityHolder {
	private MainActivity activity = null;

	public ActivityHolder(MainActivity aty) {
		activity = aty;
	}
}
