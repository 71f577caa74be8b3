/*
 * Public view references for one list row, from avatar and titles through the route and
 * temperature parts to a swipeable item with a delete button; it holds no logic.
 */
package com.autonavi.love.holder;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.autonavi.love.widget.SwipeItem;

public class CareListHolder extends BaseHolder {

	// 头像
	public ImageView avater;
	// 主标题
	public TextView name;
	public TextView time;
	// 次标题
	public TextView content;
	// 图标
	public ImageView icon;
	// 大图
	public ImageView bigIcon;
	// 大图右侧距离
	public TextView bigIconDis;
	// 大图右侧距离脚标
	public TextView bigIconDis2;
	// 路线
	public LinearLayout routeFrame;
	/**
	 * Card image declared between the route frame and the route name; nothing here ties it to
	 * either.
	 */
	public ImageView cardIcon;
	// 路线出发地到目的地
	public TextView routeName;
	// 温度
	public TextView temperature;
	// 删除按钮
	public Button delete;
	// item
	public RelativeLayout item;
	// 自定义滑动item
	public SwipeItem swipeitem;
}
