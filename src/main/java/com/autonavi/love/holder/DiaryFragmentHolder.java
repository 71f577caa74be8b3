/*
 * Public view references for one diary entry: a show button, time, content and address labels, an
 * operation button, the entry's container, and the comment and praise controls.
 */
package com.autonavi.love.holder;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class DiaryFragmentHolder extends BaseHolder {

	public Button btnShow;
	public TextView time;
	public TextView content;
	public TextView address;
	public Button opration;

	public LinearLayout item;

	public RelativeLayout btnLetterDiaryComment;
	/**
	 * The praise control is split into a clickable container, a count label and an icon, so each
	 * can be changed on its own.
	 */
	public RelativeLayout btnPraiseHeart;
	public TextView praiseHeartCount;
	public ImageView praiseHeartIcon;
}
