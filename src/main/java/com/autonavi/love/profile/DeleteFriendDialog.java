/*
 * Bottom-anchored confirmation dialog for removing a friend, built on the shared picker layout
 * with one action button and a cancel button. Confirming sends a delete request with the friend's
 * uid. On success the friend is dropped from the ContactSync list, FriendshipManager and
 * NoticeManager, and the host activity is finished. On failure a toast is shown. Either button
 * dismisses the dialog right away, while the response is handled later.
 */
package com.autonavi.love.profile;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.autonavi.love.R;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.helper.DialogHelper;
import com.autonavi.love.helper.FriendshipManager;
import com.autonavi.love.helper.NoticeManager;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.ContactSync;
import com.autonavi.server.aos.request.ContactDelRequest;
import com.autonavi.server.aos.responsor.AosResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

import java.util.List;

public class DeleteFriendDialog extends Dialog implements
		android.view.View.OnClickListener {

	private Button confirmButton;

	private Button cancelButton;

	/**
	 * The friend being deleted. Its uid goes into the request, and the same object is passed to
	 * each removal, so those removals rely on Friendship equality.
	 */
	private Friendship friendship;

	// Shared by all instances so that only one dialog is shown at a time
	private static boolean shown = false;

	/**
	 * Finished after a successful deletion.
	 */
	private Activity activity;

	public DeleteFriendDialog(Activity activity, Friendship friendship) {
		super(activity, R.style.BottomSettingDialog);
		this.friendship = friendship;
		this.activity = activity;
		// Order matters: initWindow sets the content view and finds both buttons, and
		// bindListeners and bindText would hit null buttons if they ran first.
		initWindow();
		bindListeners();
		bindText();
	}

	@Override
	public void show() {
		// While any instance is showing, show() on another one is ignored. The shared flag is
		// cleared in dismiss() and when the window is detached.
		if (!shown) {
			super.show();
			shown = true;
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// Cleared after the window is dismissed, so the next show() on any instance works again.
		shown = false;
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Also clears the flag when the window goes away without passing through this class's
		// dismiss().
		shown = false;
	}

	private void bindText() {
		confirmButton.setText("删除好友");
		cancelButton.setText(getContext().getString(R.string.cancel));
	}

	private void bindListeners() {
		confirmButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	private void initWindow() {
		// The picker layout has two choice buttons and a cancel button. Only the first choice is
		// used here.
		setContentView(R.layout.common_picker);
		Window dialogWindow = getWindow();
		setCanceledOnTouchOutside(true);
		dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		dialogWindow.setGravity(Gravity.BOTTOM);
		confirmButton = (Button) findViewById(R.id.choice_one);
		confirmButton.setBackgroundResource(R.drawable.popup_btn_selector);
		View choiceTwo = findViewById(R.id.choice_two);
		// The second choice is hidden, so the dialog shows only the delete action and cancel.
		choiceTwo.setVisibility(View.GONE);
		cancelButton = (Button) findViewById(R.id.cancel);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.choice_one:
			ContactDelRequest request = new ContactDelRequest(getContext()
					.getApplicationContext(), friendship.uid);
			TypeToken<AosResponsor> typeToken = new TypeToken<AosResponsor>() {
			};
			// The final callback always ends with DialogHelper.dismissDialog, on both success and
			// failure.
			HttpHelper.getWithDialog(getContext(), request.buildUrl(),
					typeToken, new FutureCallback<AosResponsor>() {
						@Override
						public void onCompleted(Exception e,
								AosResponsor result) {
							handleResponse(e, result);
						}

						public void handleResponse(Exception e,
								AosResponsor result) {
							// The exception is not inspected. A null result or result false both
							// take the failure toast path.
							if (result != null && result.result) {
								Toast.makeText(getContext(),
										"删除成功", Toast.LENGTH_SHORT)
										.show();
								List<Friendship> friends = ContactSync
										.getInstance().getFriends();
								if (friends != null) {
									// The cached contact list can be null, for example before
									// contacts have been loaded, in which case only the managers
									// below are updated.
									friends.remove(friendship);
								}
								FriendshipManager.getInstance().removeFriend(
										friendship);
								NoticeManager.getInstance()
										.removeCurrentFriendNotice(friendship);
								// Closes the activity that opened this dialog once the friend is
								// gone from every local store.
								activity.finish();
							} else {
								Toast.makeText(getContext(),
										"删除失败，请稍后再试", Toast.LENGTH_SHORT)
										.show();
							}
							// Runs after either outcome, including the failure toast.
							DialogHelper.dismissDialog();
						}
					}, null);
			break;
		default:
			break;
		}
		// Runs for both buttons, right after the request is sent on confirm. The callback still
		// uses getContext() after the dialog is dismissed.
		dismiss();
	}
}
