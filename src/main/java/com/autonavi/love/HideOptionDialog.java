/*
 * Shows a bottom-anchored menu with one action and a cancel button, and on the action asks a
 * detail fragment that is already shown to block its user. The arguments must carry
 * "FragmentName", which is the tag used to find that fragment in the host's support fragment
 * manager, and "Type", which picks the fragment class to cast to. Both buttons end in dismiss.
 */
package com.autonavi.love;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

public class HideOptionDialog extends DialogFragment implements View.OnClickListener {
	private BaseActivity activity;
	public Bundle bundle;
	public String type;
	public String fragmentName;

	@Override
	public void onAttach(Activity activity1) {
		super.onAttach(activity1);
		// The host must be a BaseActivity, or this cast throws ClassCastException; onClick later
		// uses it to reach the fragment manager.
		activity = (BaseActivity) activity1;

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		bundle = getArguments();
		fragmentName = bundle.getString("FragmentName");
		type=bundle.getString("Type");
		Dialog dialog = new Dialog(getActivity(), R.style.FloatingDialog);
		dialog.setContentView(R.layout.snap_shot_setting_menu);
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		dialog.getWindow().setGravity(Gravity.BOTTOM);

		Button choice_one = (Button) dialog.findViewById(R.id.choice_one);
		choice_one.setText("对其隐身");
		choice_one.setOnClickListener(this);
		Button cancel = (Button) dialog.findViewById(R.id.cancel);
		cancel.setText(activity.getString(R.string.cancel));
		cancel.setOnClickListener(this);
		dialog.getWindow().setWindowAnimations(R.style.custom_dlg_animation);
		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			break;
		case R.id.choice_one:
			// Type "1" means the tag names a NearDetailFragment and "2" a WeatherDetailFragment.
			// Any other type, or a tag that finds no fragment, blocks nobody and only closes the
			// menu.
			if("1".equals(type)){
				NearDetailFragment detailFragment = (NearDetailFragment) activity
						.getSupportFragmentManager().findFragmentByTag(fragmentName);
				if(detailFragment!=null)
					detailFragment.blockUser();
			}
			else if("2".equals(type)){
				WeatherDetailFragment detailFragment = (WeatherDetailFragment) activity
						.getSupportFragmentManager().findFragmentByTag(fragmentName);
				if(detailFragment!=null)
					detailFragment.blockUser();
			}
			break;
		}
		dismiss();
	}
}
