/*
 * Confirms sending a friend request to userId and offers a text box for a message. Confirm hides
 * the keyboard, closes the dialog, shows the activity's loading dialog and sends a
 * ContactInviteRequest. On success the returned invite becomes a notice of type 10 carrying the
 * typed text and is added to NoticeManager. A toast reports the outcome either way.
 */
package com.autonavi.love.dialog;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.BaseActivity;
import com.autonavi.love.MainActivity;
import com.autonavi.love.MyApplication;
import com.autonavi.love.R;
import com.autonavi.love.data.notice.NoticeItem;
import com.autonavi.love.helper.NoticeManager;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.KeyboardUtil;
import com.autonavi.server.aos.request.ContactInviteRequest;
import com.autonavi.server.aos.responsor.InvitationResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

public class SendInvitationDialog extends Dialog implements View.OnClickListener {
	private BaseActivity baseActivity;
	private EditText editText;
	private String userId;
	private String remark;
	private MainActivity mainActivity = (MainActivity) MyApplication.fragmentActivity;

	public SendInvitationDialog(BaseActivity context, String userId, String remark) {
		super(context, R.style.FloatingDialog);
		baseActivity = context;
		this.userId = userId;
		this.remark = remark;
		initViews();
	}

	private void initViews() {
		setContentView(R.layout.send_invitation);
		getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		getWindow().setGravity(Gravity.CENTER);
		setCanceledOnTouchOutside(true);
		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.confirm).setOnClickListener(this);

		String body = "你确定向对方发出好友申请么";
		((TextView) findViewById(R.id.describe)).setText(body);

		editText = (EditText) findViewById(R.id.edit_body);
		editText.setVisibility(View.VISIBLE);

		// Puts the cursor after any text the layout preloads.
		editText.setSelection(editText.length());
	}

	@Override
	public void onClick(View v) {
		// Both buttons hide the keyboard before closing, so it does not stay open over the
		// activity.
		if (v.getId() == R.id.cancel) {
			KeyboardUtil.hideKeyboard(baseActivity.getApplicationContext(), editText);
			dismiss();
		} else if (v.getId() == R.id.confirm) {
			KeyboardUtil.hideKeyboard(baseActivity.getApplicationContext(), editText);
			dismiss();
			baseActivity.mLoadingDialog.show();
			ContactInviteRequest request = new ContactInviteRequest(baseActivity, userId);
			HttpHelper.getWithDialog(baseActivity, request.buildUrl(), new TypeToken<InvitationResponsor>() {
			}, new FutureCallback(){
				@Override
				public void onCompleted(Exception e, Object result) {
					handleResult(e, (InvitationResponsor) result);
				}

				public void handleResult(Exception e, InvitationResponsor result) {
					baseActivity.mLoadingDialog.dismiss();
					// The edit text can still be read here after the dialog was dismissed, because
					// dismissing does not clear the view.
					if (result != null&&result.result) {
						NoticeItem item = result.invite;
						// Type 10 makes getType() return 1, which groups this notice with type 9
						// notices.
						item.notice_type = 10;
						item.body = editText.getText().toString();
						NoticeManager.getInstance((MainActivity)MyApplication.fragmentActivity).addNotice(item);
						Toast.makeText(baseActivity, "申请已发出", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(baseActivity, "添加失败", Toast.LENGTH_SHORT).show();
					}
				}
			}, baseActivity.mLoadingDialog);
		}
	}
}
