/*
 * Public view references for one letter row: avatar, name, content and time, a face image, a
 * message label, the clickable container, and a SwipeItem with a delete Button; no logic.
 */
package com.autonavi.love.holder;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.autonavi.love.widget.SwipeItem;

public class GetMyLetterListAdapterHolder extends BaseHolder {
	public ImageView avatar;
	public TextView name;
	public TextView content;
	public TextView time;
	public ImageView face;
	public TextView message;
	public Button delete;
	public RelativeLayout clickItem;
	public SwipeItem swipeitem;
}
