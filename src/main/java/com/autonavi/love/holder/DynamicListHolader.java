/*
 * Public view references for one feed row that can show several alternative sections, each rooted
 * in its own container field (diaryFrame, triangelFrame, commonFrame, warningFrame, openCardFrame
 * and the address frames), plus shared avatar, name and time labels. Nothing here decides which
 * section is visible; the fields only keep the views reachable.
 */
package com.autonavi.love.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class DynamicListHolader extends BaseHolder {

	// 日记
	public RelativeLayout diaryFrame;
	// 日记详情
	public TextView diaryContent;
	// 日记拍摄地址
	public TextView diaryAddress;
	// 日记距离
	public TextView diaryDis;
	// 日记列表详情分割线
	public View bottomDiv2;

	// 提卡
	public RelativeLayout triangelFrame;
	// 提卡详情
	public TextView triangelDes;
	// 提卡时间
	public TextView triangelTime;
	public ImageView triangelBg;
	// 提卡推荐地址
	public TextView nearDes;
	public TextView nearDistance;
	// 相关功能
	public LinearLayout commonFrame;
	public ImageView uesdCardIcon;
	public RelativeLayout routeAdressFrame;

	public RelativeLayout adressFrame;

	public LinearLayout btnAdress;
	public TextView routeAddress;
	public ImageView routeLoction;

	public LinearLayout warmmingBottom;

	// 提卡用卡人数
	public TextView personNum;

	public RelativeLayout openCardFrame;

	public ImageView kaojinShadow;

	// 提卡收藏
	public ImageView ivCollect;
	/**
	 * The collect control is split into its clickable container and its icon, as are the comment
	 * and share controls below.
	 */
	public RelativeLayout btnCollect;

	public ImageView triangelRecommend;
	public RelativeLayout warningFrame;
	public TextView warningAddress;
	public ImageView warningIcon;
	public TextView warningTemperature;
	// 日记详情分割线
	public View bottomDiv;

	public TextView arrive;

	/**
	 * The row's own view, kept with the general View type like the two divider fields.
	 */
	public View dynamic_item;

	public ImageView modifyLoc;

	// 小纸条评论
	public RelativeLayout btnLetterDiaryComment;
	public ImageView LetterDiaryCommentIcon;
	public RelativeLayout btnShare;
	public ImageView shareIcon;

	/**
	 * Author fields are declared last and are not tied to any one section container.
	 */
	public ImageView avatar;
	public TextView name;
	public TextView time;
}
