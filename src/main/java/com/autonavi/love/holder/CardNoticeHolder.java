/*
 * Holds the views of one card notice row: avatar, name, time and description, the operate, agreed
 * and waiting views, the delete button, the click area and a SwipeItem.
 */
package com.autonavi.love.holder;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.autonavi.love.widget.SwipeItem;

public class CardNoticeHolder extends BaseHolder {
	public ImageView avatar;
	public TextView name;
	public TextView time;
	public TextView cardDescribe;
	public View btnOperate;
	public Button delete;
	public View agreedOther;
	public View waitOther;
	public View clickItem;
	public SwipeItem swipeitem;
}
