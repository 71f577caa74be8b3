/*
 * Predicate over positions: accept returns whether a position passes.
 */
package com.autonavi.love.listener;

public interface IndexFilter {
	public boolean accept(int position);
}
