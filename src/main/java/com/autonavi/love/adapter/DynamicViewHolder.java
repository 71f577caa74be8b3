/*
 * Holds the views of one list row: the row root, a route block, a user block with avatar and
 * level, and place, description, notice and time texts.
 */
package com.autonavi.love.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.autonavi.love.holder.BaseHolder;

public class DynamicViewHolder extends BaseHolder {
	public View item;
	
	public TextView amend;
	public ImageView routeBtn;
	public TextView routeStay;
	public RelativeLayout rlRoute;
	
	public ImageView avatar;
	public TextView name;
	public ImageView levelIcon;
	public TextView levelNum;
	public LinearLayout btnStay;
	
	public TextView Stay;
	public TextView describe;
	public TextView notice;
	public TextView time;
}
