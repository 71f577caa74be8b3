/*
 * A DrawerLayout with a smaller API: setSlidingEnabled locks or unlocks the drawer, and toggle
 * opens or closes the drawer on the start edge.
 */
package com.autonavi.love.widget;

import android.content.Context;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

/**
 * MainActivity's side menu: the menu (child with layout_gravity="left") slides in over the
 * content. With sliding disabled the menu stays closed and cannot be dragged open.
 */
public class SlidingMenu extends DrawerLayout {

	public SlidingMenu(Context context) {
		super(context);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSlidingEnabled(boolean enabled) {
		setDrawerLockMode(enabled ? LOCK_MODE_UNLOCKED : LOCK_MODE_LOCKED_CLOSED);
	}

	public void toggle() {
		// START is the left edge in left-to-right layouts, which matches a child with
		// layout_gravity="left".
		if (isDrawerOpen(GravityCompat.START)) {
			closeDrawer(GravityCompat.START);
		} else {
			openDrawer(GravityCompat.START);
		}
	}
}
