/*
 * Holds the views of one new-friend notice row: the clickable item, avatar, name, message text,
 * status and accept button.
 */
package com.autonavi.love.holder;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class NewFriendsNoticeHolder extends BaseHolder {
	public View clickItem;
	public ImageView avatar;
	public TextView name;
	public TextView body;
	public TextView status;
	public Button btnAccept;
}
