/*
 * Builds the toast shown on a login error: a plain Toast carrying the inflated
 * toast_login_exception layout, centred vertically.
 */
package com.autonavi.love.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.autonavi.love.R;

public class LoginExceptionToast extends Toast {

	public static Toast create(Context c) {
		Toast toast = new Toast(c);
		View view = ((LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.toast_login_exception, null);
		toast.setView(view);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		return toast;
	}

	/**
	 * create returns a plain Toast, never an instance of this class.
	 */
	protected LoginExceptionToast() {
		super(null);
	}
}
