/*
 * First registration screen: it collects a nickname and passes it to AvatarSettingActivity as the
 * "username" extra. A text watcher keeps the clear button, the next button and a remaining-length
 * counter in step with the field. Next goes ahead only for text that is not all whitespace.
 * Friendships are saved whenever the screen pauses.
 */
package com.autonavi.love.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.love.BaseActivity;
import com.autonavi.love.R;
import com.autonavi.love.helper.FriendshipManager;

public class NameSettingActivity extends BaseActivity implements View.OnClickListener{
	
	public TextView nameLengthView;
	
	private ImageButton clearButton;	
	private Button nextButton;
	private ImageView avatarView;
	private View editLayout;
	private EditText nameEdit;

	private Bitmap avatarBitmap = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nickname_setting);
		nameLengthView = (TextView) findViewById(R.id.name_length);
		nextButton = (Button) findViewById(R.id.btn_next);
		nextButton.setOnClickListener(this);
		if (avatarBitmap != null) {
			avatarView = (ImageView) findViewById(R.id.avatar);
			avatarView.setImageBitmap(avatarBitmap);
		}
		editLayout = findViewById(R.id.edit_layout);
		nameEdit = (EditText) findViewById(R.id.edit_name);
		nameEdit.requestFocus();
		clearButton = (ImageButton) findViewById(R.id.name_clear);
		clearButton.setOnClickListener(this);
		
		nameEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					clearButton.setVisibility(View.VISIBLE);
					nextButton.setEnabled(true);
					// Shows 10 minus the current length, so "abc" shows 7.
					nameLengthView.setText(""+(10- s.length()));
					nextButton.setBackgroundColor(getResources().getColor(R.color.dynamic_green));
				} else {
					clearButton.setVisibility(View.GONE);
					nextButton.setEnabled(false);
					nextButton.setBackgroundColor(getResources().getColor(R.color.btn_uncheck));
				}
			}
		});
		// The watcher runs only on changes, so next is turned off here for the empty starting
		// text.
		nextButton.setEnabled(false);
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_img_left:
			finish();
			break;
		case R.id.name_clear:
			nameEdit.setText("");
			break;
		case R.id.btn_next:
			// Text must be non-empty and not only whitespace, so "   " gets the toast. The
			// untrimmed text is what gets passed on.
			if (!TextUtils.isEmpty(nameEdit.getText()) && TextUtils.getTrimmedLength(nameEdit.getText()) != 0) {
				Intent intent = new Intent(NameSettingActivity.this, AvatarSettingActivity.class);
				intent.putExtra("username", nameEdit.getText().toString());
				startActivity(intent);
				// Finishing means back from the avatar screen skips this one.
				finish();
			} else {
				Toast.makeText(getApplicationContext(), "请填写有效的昵称", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		// Saves friendships on every pause, including the one before moving to the next screen.
		FriendshipManager.getInstance().saveFriendships();
	}

}
