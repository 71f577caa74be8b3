/*
 * A Place that can also hold a reference to a parent Place, read and set through plain accessors.
 */
package com.ixnoria.sdk.core.model;

import com.ixnoria.sdk.model.Place;

public class LinkedFix extends Place {
	private java.util.ArrayList<String> tags = null;
	private Place parent;
	
	public Place getParent() {
		return parent;
	}
	
	public void setParent(Place parent) {
		this.parent = parent;
	}
	
}
