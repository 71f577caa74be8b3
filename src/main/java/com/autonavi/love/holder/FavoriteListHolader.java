/*
 * Public view references for one saved-place row: icon, name, address and person-count labels, a
 * clickable container, and a SwipeItem with a delete Button.
 */
package com.autonavi.love.holder;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.autonavi.love.widget.SwipeItem;

public class FavoriteListHolader extends BaseHolder {
	public ImageView icon;
	public TextView stayName;
	public TextView stayAddr;
	public TextView stayPersonCount;
	public Button delete;
	public RelativeLayout clickItem;
	public SwipeItem swipeitem;
}
