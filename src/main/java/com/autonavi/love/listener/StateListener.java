/*
 * Callback given a boolean each time the observed state changes.
 */
package com.autonavi.love.listener;

public interface StateListener {

	public void onStateChanged(boolean opening);
}
