/*
 * Abstract base that gives subclasses a protected count starting at zero.
 */
package com.autonavi.server.base;

public abstract class BaseCounter {
	protected int count = 0;
}
