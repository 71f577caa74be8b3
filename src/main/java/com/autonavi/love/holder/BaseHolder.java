/*
 * Empty common supertype for every holder class in this package; it adds no state or behavior.
 */
package com.autonavi.love.holder;

public class BaseHolder {
	
	public BaseHolder() {
	}
}
