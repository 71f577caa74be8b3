/*
 * Asks whether to clear the notices shown in NewFriendsNoticeActivity. Confirm empties the
 * activity's notices list, redraws its adapter and tells MainActivity's statsTracker to clear
 * notices for the current friend's phone number. Either button then closes the dialog.
 */
package com.autonavi.love.dialog;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.autonavi.love.MainActivity;
import com.autonavi.love.MyApplication;
import com.autonavi.love.NewFriendsNoticeActivity;
import com.autonavi.love.R;
import com.autonavi.love.helper.FriendshipManager;

/**
 *  清除通知确认框
 */
public class ClearConfirmDialog extends Dialog implements View.OnClickListener {
	private TextView cancelView, confirmView;
	private NewFriendsNoticeActivity friendsActivity;
	/**
	 * Taken from the application's stored activity when the dialog is built, so a MainActivity
	 * must be stored there by then.
	 */
	private MainActivity mainActivity = (MainActivity) MyApplication.fragmentActivity;

	public ClearConfirmDialog(NewFriendsNoticeActivity activity) {
		super(activity, R.style.FloatingDialog);
		friendsActivity = activity;
		initViews();
		bindListeners();
	}

	private void bindListeners() {
		cancelView.setOnClickListener(this);
		confirmView.setOnClickListener(this);
	}

	private void initViews() {
		setContentView(R.layout.clear_confirm);
		getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		getWindow().setGravity(Gravity.CENTER);
		setCanceledOnTouchOutside(true);
		cancelView = (TextView) findViewById(R.id.cancel);
		confirmView = (TextView) findViewById(R.id.confirm);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirm:
			friendsActivity.notices.clear();
			friendsActivity.adapter.notifyDataSetChanged();
			mainActivity.statsTracker.clearNotices(FriendshipManager.getInstance().getCurrentFriend().phone_number);
			break;
		}
		// Runs for both cancel and confirm.
		dismiss();
	}
}
