/*
 * Composes and posts a comment on the bbs thread named by the bbsId extra. The right button
 * rejects blank input and calls submitComment, which sends the text and the anonymous flag. On
 * success it stores the returned Reply and calls finishWithResult. The back button, the back key
 * and the success path all leave through finishWithResult, so the caller gets result code 2 with
 * the reply, or with null if nothing was posted. onCreate also starts a HandlerThread kept in
 * static fields, and onDestroy stops it.
 */
package com.autonavi.love;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.data.Reply;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.KeyboardUtil;
import com.autonavi.server.aos.request.BbsCommentRequest;
import com.autonavi.server.aos.responsor.AosResponsor;
import com.autonavi.server.aos.responsor.CommentsPublishResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

/**
 * 去评论
 */
public class DiscussReplyActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * 后台发表消息线程
	 */
	public static HandlerThread sendThread;
	/**
	 * This field and sendThread are static, so a second instance's onCreate replaces the pair the
	 * first one started.
	 */
	public static Handler sendHandler;

	private ImageButton backButton;
	private TextView rightButton;

	public Button hideButton;

	private TextView inputCountView;
	private EditText contentEdit;

	private long bbsId = 0;

	/**
	 * Toggled together with anonymousValue in onClick; the request sends that string, "1" for
	 * anonymous and "0" otherwise.
	 */
	public Boolean isAnonymous = false;// 是否匿名标记
	public String anonymousValue = "0";

	public Reply reply;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.discuss_reply);

		View view = this.findViewById(R.id.discuss_layout);
		sendThread = new HandlerThread("sendPost");
		sendThread.start();
		sendHandler = new Handler(sendThread.getLooper());

		Intent intent = getIntent();
		// Defaults to -1 when the extra is missing.
		bbsId = intent.getLongExtra("bundle_key_bbsId", -1);

		hideButton = (Button) this.findViewById(R.id.hiden_btn);
		hideButton.setOnClickListener(this);
		backButton = (ImageButton) findViewById(R.id.btn_left);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishWithResult();
			}
		});

		rightButton = (TextView) this.findViewById(R.id.btn_right);
		rightButton.setText("评论");
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Whitespace-only text is rejected here, but the text that is sent is not trimmed.
				if (contentEdit.getText() == null
						|| contentEdit.getText().toString().trim().equals("")) {
					Toast.makeText(getApplicationContext(), "请输入内容",
							Toast.LENGTH_SHORT).show();
					return;
				}

				// /// 提交评论。
				submitComment();
			}
		});
		inputCountView = (TextView) this.findViewById(R.id.input_count);

		contentEdit = (EditText) findViewById(R.id.post_content);
		contentEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Shows 140 minus the current length, so 25 characters give 115. This runs after
				// onTextChanged for the same edit, so its count is the one left on screen.
				inputCountView.setText("还可输入" + (140 - s.length()) + "字");
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				inputCountView.setText("还可输入" + (140 - count) + "字");
			}
		});
		KeyboardUtil.showKeyboard(this, view);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The handler's looper is sendThread's looper, so both branches quit the same loop, and
		// the static fields are nulled afterward.
		if (sendHandler != null) {
			sendHandler.getLooper().quit();
			sendHandler = null;
		}

		if (sendThread != null && sendThread.getLooper() != null) {
			sendThread.getLooper().quit();
			sendThread = null;
		}
	}

	/**
	 * 提交评论
	 */
	private void submitComment() {

		// The dialog is shown before the network check and dismissed if that check fails.
		mLoadingDialog.show();
		String content = contentEdit.getText().toString();

		if (!HttpHelper.isNetworkAvailable(this, false)) {
			mLoadingDialog.dismiss();
			return;
		}

		mLoadingDialog.setMessage("正在发送评论...");
		mLoadingDialog.show();
		HttpHelper.getWithDialog(this,
				new BbsCommentRequest(this, bbsId, content, anonymousValue)
						.buildUrl(), new TypeToken<CommentsPublishResponsor>() {
				}, new FutureCallback<CommentsPublishResponsor>() {

					@Override
					public void onCompleted(Exception e,
							CommentsPublishResponsor result) {
						if (checkResult(e, result)) {
							Toast.makeText(getApplicationContext(), "评论提交成功",
									Toast.LENGTH_SHORT).show();
							reply = result.comment;
							finishWithResult();

						} else {
							Toast.makeText(getApplicationContext(), "提交失败，请稍后重试",
									Toast.LENGTH_SHORT).show();
						}
						// The dialog is dismissed after either branch, including after
						// finishWithResult has already called finish.
						mLoadingDialog.dismiss();
					}
				}, mLoadingDialog);
	}

	/**
	 * Returns true only when there is no exception, the result is non-null and result.result is
	 * set. Transport failures toast connect_exception. Server failures toast the server's message,
	 * except code 25, which stays silent. On false, the caller also shows its own failure toast.
	 */
	private boolean checkResult(Exception e, AosResponsor result) {
		if (e != null || result == null) {
			if (e != null) {
				e.printStackTrace();
			}
			Toast.makeText(getApplicationContext(),
					getString(R.string.connect_exception), Toast.LENGTH_LONG)
					.show();
			return false;
		}

		if (!result.result) {
			if (result.code != 25)
				Toast.makeText(getApplicationContext(), result.message,
						Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.hiden_btn:
			// Each toggle swaps the icon, text color, label and the value sent. The bounds must be
			// set because setCompoundDrawables draws with the drawable's own bounds.
			isAnonymous = !isAnonymous;
			Drawable drawable;
			if (isAnonymous) {
				drawable = getResources().getDrawable(R.drawable.hide_myself_b);
				hideButton.setTextColor(getResources().getColor(R.color.cusid));
				hideButton.setText("已匿名");
				anonymousValue = "1";
			} else {
				drawable = getResources().getDrawable(R.drawable.hide_myself_a);
				hideButton.setText("点此匿名");
				hideButton.setTextColor(getResources().getColor(
						R.color.dynamic_green));
				anonymousValue = "0";
			}
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			hideButton.setCompoundDrawables(drawable, null, null, null);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key returns true, so no key reaches super, and only back acts.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishWithResult();
		}
		return true;
	}

	/**
	 * 生成result数据
	 */
	public void finishWithResult() {
		// reply stays null until a comment succeeds, so cancelling returns code 2 with a null
		// extra.
		Intent intent = new Intent();

		Bundle bundle = new Bundle();
		bundle.putParcelable("bundle_key_post_reply", reply);
		intent.putExtras(bundle);
		setResult(2, intent);
		finish();
	}
}
