/*
 * Keeps a card background, an open button and two alternative layout groups, each with its own
 * labels, as public fields that other code fills and reads.
 */
package com.autonavi.love.holder;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CardFragmentHolder extends BaseHolder {

	public ImageView cardBg;
	public Button openBtn;
	/**
	 * Two containers for the same card: a LinearLayout group whose labels follow the master marker
	 * and a RelativeLayout group for the guest one. No field here records which group is visible.
	 */
	public LinearLayout masterStyle;
	public RelativeLayout guestStyle;
	// master
	public TextView cardName;
	public TextView cardPeople;
	public TextView cardUseNum;
	public TextView cardDetailInfo;
	/**
	 * Two fields declared on one line, both TextView.
	 */
	public TextView btnLookDynamic, btnOperate;
	public LinearLayout btnItem;
	// guest
	public TextView guestCardDetailInfo;
}
