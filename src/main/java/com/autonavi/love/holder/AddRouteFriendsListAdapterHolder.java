/*
 * Holds the views of one row in the add-route-friends list: the row itself, the avatar, the name
 * and the check box.
 */
package com.autonavi.love.holder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class AddRouteFriendsListAdapterHolder extends BaseHolder {
	public View listitem;
	public ImageView avatar;
	public TextView name;
	public CheckBox check;
}
