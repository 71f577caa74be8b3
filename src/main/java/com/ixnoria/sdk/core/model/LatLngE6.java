package com.ixnoria.sdk.core.model;

/**
 * A position in micro-degrees.
 */
public class LatLngE6 {
	private final int latE6;
	private final int lngE6;

	public LatLngE6(int latE6, int lngE6) {
		this.latE6 = latE6;
		this.lngE6 = lngE6;
	}

	public int getLatE6() {
		return latE6;
	}

	public int getLngE6() {
		return lngE6;
	}
}
