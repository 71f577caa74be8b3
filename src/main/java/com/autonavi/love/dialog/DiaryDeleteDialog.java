/*
 * A bottom sheet with one delete button and one cancel button for a single diary post. Delete
 * sends a BbsDelRequest for the post's bbs_id and closes the sheet at once. On a positive result
 * it shows a toast and makes the DiaryFragment in ProfileActivity reload its list and re-fit its
 * height; otherwise it shows a failure toast. The static isShowing flag keeps a second copy from
 * opening over the first.
 */
package com.autonavi.love.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.autonavi.love.DiaryFragment;
import com.autonavi.love.ProfileActivity;
import com.autonavi.love.R;
import com.autonavi.love.data.MyBbs;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.server.aos.request.BbsDelRequest;
import com.autonavi.server.aos.responsor.DelDiscussResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

/**
 * 删除日记的Dialog
 */
public class DiaryDeleteDialog extends Dialog implements View.OnClickListener {

	private Button chooseOneButton;
	private Button cancelButton;
	private MyBbs diary;
	private Activity activity;
	/**
	 * Shared by every instance, so while one delete dialog is up, another show() does nothing.
	 * dismiss() clears it, as does the dialog's window being detached.
	 */
	private static boolean isShowing;

	/**
	 * initViews must run first, because bindListeners and bindText use the buttons it finds.
	 */
	public DiaryDeleteDialog(Activity activity, MyBbs diary) {
		super(activity, R.style.BottomSettingDialog);
		this.diary = diary;
		this.activity = activity;
		initViews();
		bindListeners();
		bindText();
	}

	@Override
	public void show() {
		if (!isShowing) {
			super.show();
			isShowing = true;
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
		isShowing = false;
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		isShowing = false;
	}

	private void bindText() {
		chooseOneButton.setText("删除日记");
		cancelButton.setText(getContext().getString(R.string.cancel));
	}

	private void bindListeners() {
		chooseOneButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	/**
	 * Reuses the shared two-choice picker layout and hides the second choice, leaving one action
	 * button.
	 */
	private void initViews() {
		setContentView(R.layout.common_picker);
		Window window = getWindow();
		setCanceledOnTouchOutside(true);
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.BOTTOM);
		chooseOneButton = (Button) findViewById(R.id.choice_one);
		chooseOneButton.setBackgroundResource(R.drawable.popup_btn_selector);
		findViewById(R.id.choice_two).setVisibility(View.GONE);
		cancelButton = (Button) findViewById(R.id.cancel);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The dialog closes right after the request is sent, so the callback runs after the dialog
		// is gone and reports back only through a toast and the fragment refresh.
		case R.id.choice_one:
			BbsDelRequest request = new BbsDelRequest(getContext(), diary.bbs_id);
			HttpHelper.get(getContext(), request.buildUrl(), new TypeToken<DelDiscussResponsor>() {
			}, new FutureCallback() {

				@Override
				public void onCompleted(Exception e, Object result) {
					handleResult(e, (DelDiscussResponsor) result);
				}

				public void handleResult(Exception e, DelDiscussResponsor result) {
					if (result != null && result.result) {
						Toast.makeText(getContext(), "删除成功", Toast.LENGTH_SHORT).show();
						// Requires the activity to be a ProfileActivity holding a fragment tagged
						// "DiaryFragment". Both the cast and the lookup assume this.
						DiaryFragment fragment = (DiaryFragment) ((ProfileActivity) activity)
								.getSupportFragmentManager().findFragmentByTag("DiaryFragment");
						fragment.adapter.refresh();
						fragment.fitListHeight(fragment.listView, true);
					} else {
						// A null result, as when the request fails, also ends up here.
						Toast.makeText(getContext(), "提交失败，请稍后重试", Toast.LENGTH_SHORT).show();
					}
				}
			});
			break;

		default:
			break;
		}
		this.dismiss();
	}
}
