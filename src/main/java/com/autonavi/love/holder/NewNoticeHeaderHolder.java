/*
 * Public references to a title label, a message label and a clickable RelativeLayout.
 */
package com.autonavi.love.holder;

import android.widget.RelativeLayout;
import android.widget.TextView;

public class NewNoticeHeaderHolder extends BaseHolder {

	public TextView message;
	public TextView title;
	public RelativeLayout clickItem;
}
