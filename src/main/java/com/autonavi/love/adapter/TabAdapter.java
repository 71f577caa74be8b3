/*
 * Mirrors Adapter.getView: returns the tab view for a position, reusing convertView where given.
 */
package com.autonavi.love.adapter;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the tab views of a ScrollableTabView, one per page.
 */
public interface TabAdapter {
	View getView(int position, View convertView, ViewGroup parent);
}
