/*
 * Public slots for an avatar image, a name, a contact name and an add button; nothing here sets or
 * reads them.
 */
package com.autonavi.love.holder;

import android.widget.ImageView;
import android.widget.TextView;

public class AddFriendsListAdapterHolder extends BaseHolder {
	public ImageView avater;
	public TextView name;
	public TextView btnAdd;
	public TextView contactName;
}
