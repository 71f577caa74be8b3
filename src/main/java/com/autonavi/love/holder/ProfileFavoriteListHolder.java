/*
 * Public view references for one saved-place row on a profile: name, address, person and diary
 * count labels and an icon. Unlike the other favorite holder it has no swipe or delete parts.
 */
package com.autonavi.love.holder;

import android.widget.ImageView;
import android.widget.TextView;

public class ProfileFavoriteListHolder extends BaseHolder{
	public TextView stayName;
	public TextView stayAddr;
	public TextView stayPersonCount;
	public TextView stayDiaryCount;
	public ImageView favoriteIcon;
}
