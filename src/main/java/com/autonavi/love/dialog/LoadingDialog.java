/*
 * A centred, wrap-content progress dialog whose message can be set before or while it shows.
 * show(message) does both in one call.
 */
package com.autonavi.love.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.autonavi.love.R;

/**
 *  加载框
 */
public class LoadingDialog extends Dialog {
	
	public LoadingDialog(Context context) {
		super(context, R.style.FloatingDialog);
		setContentView(R.layout.progress_dlg);
		getWindow().setLayout(LayoutParams.WRAP_CONTENT , LayoutParams.WRAP_CONTENT);
		getWindow().setGravity(Gravity.CENTER);
	}

	/**
	 * Works any time after construction, because the constructor sets the content view.
	 */
	public void setMessage(String message) {
		((TextView) findViewById(R.id.msg)).setText(message);
	}

	public void show(String message) {
		setMessage(message);
		show();
	}
	
}
