/*
 * Edits a short text handed in through the "neixin" extra and shows how many of 50 characters
 * remain. It returns the text in the "bundle_key_neixindubai" extra with result code 1. The save
 * button refuses blank or whitespace-only text, while the back button and the back key return the
 * current text without that check.
 */
package com.autonavi.love;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class ProfileWordsActivity extends BaseActivity implements
		View.OnClickListener {
	private TextView saveButton;
	private ImageButton backButton;
	private TextView titleView;
	private EditText contentEdit;
	private TextView countView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_words_discuss);
		contentEdit = (EditText) findViewById(R.id.post_content);
		String neixin = getIntent().getStringExtra("neixin");
		if(!TextUtils.isEmpty(neixin)){
			contentEdit.setText(neixin);
		}
		saveButton = (TextView) findViewById(R.id.btn_right);
		saveButton.setVisibility(View.VISIBLE);
		saveButton.setText("保存");
		saveButton.setTextColor(getResources().getColor(R.color.delet));
		titleView = (TextView) findViewById(R.id.txt_title);
		titleView.setText("个人设置");
		titleView.setVisibility(View.VISIBLE);
		titleView.setTextColor(getResources().getColor(R.color.delet));

		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A whitespace-only entry counts as empty here and shows a prompt instead of
				// finishing.
				if (contentEdit.getText() == null
						|| contentEdit.getText().toString().trim()
								.equals("")) {
					Toast.makeText(getApplicationContext(), "请输入内容",
							Toast.LENGTH_SHORT).show();
				} else {
					finishWithResult();
				}
			}
		});

		backButton = (ImageButton) findViewById(R.id.btn_img_left);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finishWithResult();
			}
		});
		countView = (TextView) findViewById(R.id.input_count);

		contentEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {
				// Uses only the number of characters inserted by this change. afterTextChanged
				// then overwrites the label with 50 minus the full length, so 12 characters show
				// "还可输入38字".
				int number = 50 - arg3;
				countView.setText("还可输入" + number + "字");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				int number = 50 - s.length();
				countView.setText("还可输入" + number + "字");
			}
		});

	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finishWithResult();
			break;
		}
		return true;
	}

	public void finishWithResult() {
		Intent mIntent = new Intent();
		Bundle data = new Bundle();
		data.putString("bundle_key_neixindubai", contentEdit.getEditableText()
				.toString());
		mIntent.putExtras(data);
		// The result code is the literal 1, not RESULT_OK, so the caller must check for 1 to read
		// the text.
		setResult(1, mIntent);
		finish();
	}
}
