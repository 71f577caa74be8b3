/*
 * Same widget set as the left-hand message holder, declared separately: avatar, content, time, and
 * a source frame with text, icon and a ProgressBar.
 */
package com.autonavi.love.holder;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LetterContentListAdpterRightHolder extends BaseHolder {
	public ImageView avatar;
	public TextView content;
	public TextView time;
	public TextView sourceContent;
	public ProgressBar loading;
	public RelativeLayout sourceFrame;
	public ImageView sourceIcon;
}
