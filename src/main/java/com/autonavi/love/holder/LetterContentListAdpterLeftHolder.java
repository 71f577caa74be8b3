/*
 * Public view references for one message bubble: time, avatar and content, plus a source frame
 * with its text, icon and a ProgressBar. The right-hand holder declares the same widget set as a
 * separate class, so a change to one is not picked up by the other.
 */
package com.autonavi.love.holder;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LetterContentListAdpterLeftHolder extends BaseHolder {

	public TextView time;
	public ImageView avatar;
	public TextView content;

	public TextView sourceContent;
	public RelativeLayout sourceFrame;
	public ProgressBar loading;
	public ImageView sourceIcon;

}
