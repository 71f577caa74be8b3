/*
 * Holds the views of one diary row: text, place, time and delete button.
 */
package com.autonavi.love.adapter;

import android.widget.ImageButton;
import android.widget.TextView;

import com.autonavi.love.holder.BaseHolder;

public class DiaryViewHolder extends BaseHolder {
	public TextView Content;
	public TextView Stay;
	public TextView Time;
	public ImageButton Btndel;
}
