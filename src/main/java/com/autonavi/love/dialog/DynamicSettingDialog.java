/*
 * A DialogFragment shown at the top of the screen with one label whose meaning depends on the
 * "type" argument. With type 0, tapping the label opens MyRouteFragment in the main activity's
 * route container, reusing an existing instance found by tag. With type 1, tapping it hides that
 * fragment. It must be attached to a MainActivity and given a "type" argument before its dialog is
 * built.
 */
package com.autonavi.love.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.autonavi.love.MainActivity;
import com.autonavi.love.MyRouteFragment;
import com.autonavi.love.R;

/**
 * 常在和行程选择的Dialog
 */
public class DynamicSettingDialog extends DialogFragment implements View.OnClickListener {
	private TextView routeView;
	private int type;
	private MainActivity mainActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mainActivity = (MainActivity)activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.DynamicDialog);
		dialog.setContentView(R.layout.dynamic_setting);
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		dialog.getWindow().setGravity(Gravity.TOP);
		routeView = (TextView) dialog.findViewById(R.id.tv_route);
		// Any other value leaves the label text from the layout.
		type = getArguments().getInt("type");
		switch (type) {
		case 0:
			routeView.setText("我的行程");
			break;
		case 1:
			routeView.setText("常在");
			break;
		}
		routeView.setOnClickListener(this);
		return dialog;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_route:
			switch(type){
			case 0:
				if(mainActivity.dynamicFragment!=null){
					MyRouteFragment myRouteFragment = (MyRouteFragment)mainActivity.getSupportFragmentManager().findFragmentByTag("MyRouteFragment");
					if(myRouteFragment == null){
						myRouteFragment =  MyRouteFragment.newInstance();
					}
					
					// A fragment that is already added is only made visible again. Otherwise it is
					// placed into fl_main_my_route under the same tag, so the next lookup finds
					// it.
					if(myRouteFragment.isAdded()){
						mainActivity.getSupportFragmentManager().beginTransaction().show(myRouteFragment).commit();
					}else{
						mainActivity.getSupportFragmentManager().beginTransaction().replace(R.id.fl_main_my_route, myRouteFragment, "MyRouteFragment").commit();
					}
				}
				break;
			case 1:
				// Assumes type 0 already added the fragment under this tag.
				MyRouteFragment myRouteFragment = (MyRouteFragment)mainActivity.getSupportFragmentManager().findFragmentByTag("MyRouteFragment");
				if(myRouteFragment.isAdded()){
					mainActivity.getSupportFragmentManager().beginTransaction().hide(myRouteFragment).commit();
				}
				break;
			}
			// Only a tap on the label closes the dialog.
			dismiss();
		}
	}
}
