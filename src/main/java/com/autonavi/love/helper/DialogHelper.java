/*
 * Builds and shows a centered floating dialog from a fixed layout. It fills the title, the
 * description and two button labels from positional string arguments. The shown dialog is kept in
 * a static field, so dismissDialog can close it from anywhere, including from the preset cancel
 * handler of showConfirmDialog.
 */
package com.autonavi.love.helper;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.autonavi.love.R;

public class DialogHelper
{

	/**
	 * Holds the dialog from the latest showDialog call. Each call overwrites it, and dismissDialog
	 * resets it to null.
	 */
	public static Dialog dialog;

	public static void showDialog(Context context,
	                              OnClickListener cancelListener, OnClickListener confirmListener,
	                              String... arguments)
	{
		dialog = new Dialog(context, R.style.FloatingDialog);
		dialog.setContentView(R.layout.dialog_normal);
		dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().setGravity(Gravity.CENTER);
		if (arguments != null)
		{
			TextView tvTitle;
			TextView tvSubTitle;
			Button btnLeft;
			Button btnRight;
			// Position decides the slot: 0 is the title, 1 the description, 2 the left button text
			// and 3 the right button text. Arguments past the fourth are ignored. An empty title
			// or description leaves that view's visibility and text as the layout has them.
			for (int i = 0; i < arguments.length && i < 4; i++)
				switch (i)
				{
					case 0:
						if (!TextUtils.isEmpty(arguments[0]))
						{
							tvTitle = (TextView) dialog.findViewById(R.id.title);
							tvTitle.setVisibility(View.VISIBLE);
							tvTitle.setText(arguments[0]);
						}
						break;
					case 1:
						if (!TextUtils.isEmpty(arguments[1]))
						{
							tvSubTitle = (TextView) dialog.findViewById(R.id.describe);
							tvSubTitle.setVisibility(View.VISIBLE);
							tvSubTitle.setText(arguments[1]);
						}
						break;
					case 2:
						btnLeft = (Button) dialog.findViewById(R.id.cancel);
						btnLeft.setText(arguments[2]);
						// With a null listener no click handler is attached here, though the label
						// is still set.
						if (cancelListener != null)
							btnLeft.setOnClickListener(cancelListener);
						break;
					case 3:
						btnRight = (Button) dialog.findViewById(R.id.confirm);
						btnRight.setText(arguments[3]);
						if (confirmListener != null)
							btnRight.setOnClickListener(confirmListener);
						break;
				}
		}

		dialog.show();
	}

	public static void showConfirmDialog(final Context context,
	                                     OnClickListener confirmListener, String describe)
	{
		// Passes an empty title, so the title view is left untouched. Only cancel is wrapped with
		// dismissDialog, so the confirm listener has to close the dialog itself.
		showDialog(context,
				new OnClickListener()
				{
					public void onClick(View v)
					{
						DialogHelper.dismissDialog();
					}
				},
				confirmListener, "", describe, "取消", "确定"
		);
	}

	public static void dismissDialog()
	{
		if (dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		}
	}
}
