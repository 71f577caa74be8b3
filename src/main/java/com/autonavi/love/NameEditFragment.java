/*
 * Shows the current name from the "username" argument in an editable field under a title bar. The
 * save button checks the text before handing it to the host, and the back button leaves without
 * any change.
 */
package com.autonavi.love;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Name editor hosted by ProfileSettingActivity. An accepted name is written straight into that
 * activity's fields, and this screen leaves the back stack.
 */
public class NameEditFragment extends Fragment implements View.OnClickListener {
	public Bundle arguments;
	public String name;
	public View rootView;
	public ImageButton backButton;
	ProfileSettingActivity settingActivity;
	public TextView nameView;
	public TextView titleView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a ProfileSettingActivity, or this cast throws; onClick later writes its
		// username and nameView fields directly.
		settingActivity = (ProfileSettingActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.my_name, null);
		arguments = getArguments();
		// A missing or empty "username" leaves the field with the text from the layout.
		name = arguments.getString("username");
		nameView = (TextView) rootView.findViewById(R.id.my_name);
		if (!TextUtils.isEmpty(name)) {
			nameView.setText(name);
		}
		backButton = (ImageButton) rootView.findViewById(R.id.btn_img_left);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);
		rootView.findViewById(R.id.btn_baopcun).setOnClickListener(this);
		titleView = (TextView) rootView.findViewById(R.id.txt_title);
		titleView.setVisibility(View.VISIBLE);
		titleView.setText("设置姓名");
		return rootView;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_img_left:
			// Nothing is written to the activity on this path; popping the back stack is how this
			// screen closes.
			settingActivity.getSupportFragmentManager().popBackStack();
			break;
		case R.id.btn_baopcun:
			String string = nameView.getEditableText().toString();
			// A name made only of spaces counts as empty: for "  " getTrimmedLength returns 0, so
			// the toast shows and the screen stays open. The untrimmed text is what gets stored,
			// so " Ann " keeps its spaces.
			if (!TextUtils.isEmpty(string)
					&& TextUtils.getTrimmedLength(string) != 0) {
				settingActivity.username = string;
				settingActivity.nameView.setText(string);
				settingActivity.getSupportFragmentManager().popBackStack();
			} else {
				Toast.makeText(settingActivity, "昵称不能为空", 0).show();
			}
			break;
		}
	}


}
