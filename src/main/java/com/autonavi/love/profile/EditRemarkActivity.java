/*
 * Screen for editing the remark shown for a friend. The Friendship comes from the intent extra
 * "friendship", and its remark fills the edit field. The text turns red once it goes past 50
 * characters. Save or done rejects a longer remark with a toast. Otherwise it sends a one-element
 * JSON array to the server. On success the remark is written into the Friendship, listeners are
 * told through FriendshipListenerHub, and the updated object is returned as the activity result
 * before finishing. A failed request leaves the screen open with no message.
 */
package com.autonavi.love.profile;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.BaseActivity;
import com.autonavi.love.MainActivity;
import com.autonavi.love.MyApplication;
import com.autonavi.love.R;
import com.autonavi.love.data.Friendship;
import com.autonavi.love.helper.FriendshipListenerHub;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.server.aos.request.ContactRemarkRequest;
import com.autonavi.server.aos.responsor.FriendRemarkResponsor;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

import java.util.ArrayList;
import java.util.List;

public class EditRemarkActivity extends BaseActivity implements
		TextWatcher, OnClickListener {

	private MainActivity mainActivity = (MainActivity) MyApplication.fragmentActivity;
	private TextView titleView, saveButton;
	private EditText nameEdit;
	private Button leftButton;
	private TextView rightButton;

	private Friendship friendship;

	@Override
	protected void loadData() {
		// The extra must be present and its remark non-null, or the next lines throw.
		friendship = (Friendship) getIntent().getParcelableExtra("friendship");
		titleView
				.setText("编辑备注");
		nameEdit.setText(friendship.remark);
		// Puts the cursor at the end of the text. For example, the remark "Tom" gives selection 3.
		nameEdit.setSelection(friendship.remark.length());
	}

	@Override
	protected void initListeners() {
		leftButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		// Drives the red/normal colour change in afterTextChanged.
		nameEdit.addTextChangedListener(this);
		rightButton.setOnClickListener(this);
	}

	@Override
	protected void initViews() {
		setContentView(R.layout.edit_remark);
		leftButton = (Button) findViewById(R.id.btn_left);

		leftButton.setVisibility(View.VISIBLE);

		rightButton = (TextView) findViewById(R.id.btn_right);
		// Label for the right-hand button, which saves just like btn_save.
		rightButton
				.setText("完成");
		rightButton.setVisibility(View.VISIBLE);

		titleView = (TextView) findViewById(R.id.txt_title);
		saveButton = (TextView) findViewById(R.id.btn_save);

		nameEdit = (EditText) findViewById(R.id.edit_name);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_right:
		// Both buttons share the same save path.
		case R.id.btn_save:
			final String remark = nameEdit.getEditableText().toString();
			// The limit counts String.length. 50 characters is sent. At 51 a toast is shown and
			// nothing is sent.
			if (remark.length() > 50) {
				Toast.makeText(getApplicationContext(), "备注过长", Toast.LENGTH_SHORT)
						.show();
				break;
			}

			// For uid "123" and remark "Tom" the body becomes [{"a":"123","b":"Tom"}].
			List<RemarkEntry> remarks = new ArrayList<RemarkEntry>();
			remarks.add(new RemarkEntry(friendship.uid, remark));
			String body = new Gson().toJson(remarks);
			ContactRemarkRequest request = new ContactRemarkRequest(
					getApplicationContext());
			TypeToken<FriendRemarkResponsor> typeToken = new TypeToken<FriendRemarkResponsor>() {
			};
			// Uses the application context for the request, not this activity.
			HttpHelper.getWithQuery(MyApplication.getInstance(),
					request.buildUrl(), body, typeToken,
					new FutureCallback<FriendRemarkResponsor>() {
						@Override
						public void onCompleted(Exception e,
								FriendRemarkResponsor result) {
							handleResponse(e, result);
						}

						public void handleResponse(Exception e,
								FriendRemarkResponsor result) {
							// The exception is not checked. On a null or false result nothing
							// changes and the activity stays open for another try.
							if (result != null && result.result) {
								// The remark changes only after the server accepts it, so the
								// local copy does not run ahead of the server.
								friendship.remark = remark;
								FriendshipListenerHub.getInstance()
										.notifyFriendChanged(remark, friendship);
								Intent intent = new Intent();
								// The caller reads the updated Friendship from this extra when it
								// gets RESULT_OK.
								intent.putExtra("friendship", friendship);
								setResult(Activity.RESULT_OK, intent);
								finish();
							}
						}
					});
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Same threshold as the save check: 51 characters turns the text red, and 50 keeps the
		// normal colour.
		int len = s.length();
		if (len > 50) {
			nameEdit.setTextColor(getResources().getColor(
					R.color.dynamic_red));
		} else {
			nameEdit.setTextColor(getResources().getColor(
					R.color.drfn));
		}
	}

	// Serialized with Gson; the JSON keys sent to the server are "a" and "b"
	class RemarkEntry {
		/**
		 * Holds the friend's uid from the Friendship being edited.
		 */
		@SerializedName("a")
		public String uid;
		/**
		 * The new remark text, empty if the field was cleared.
		 */
		@SerializedName("b")
		public String remark;

		/**
		 * Built once per save with the current uid and field text.
		 */
		public RemarkEntry(String uid, String remark) {
			this.uid = uid;
			this.remark = remark;
		}
	}

}
