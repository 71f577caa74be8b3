/*
 * Groups an avatar image, a name label and a send button as public fields, with no logic.
 */
package com.autonavi.love.holder;

import android.widget.ImageView;
import android.widget.TextView;

public class AddCardFriendsHolder extends BaseHolder {
	public ImageView avatar;
	public TextView name;
	public TextView btnSend;
}
