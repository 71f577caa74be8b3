/*
 * Asks whether to install a newer release and shows the release note given to newInstance. The
 * note travels in the "desc" argument, so it is kept when the fragment is recreated. Accepting
 * opens the host MainActivity's about page; the negative button only closes the dialog.
 */
package com.autonavi.love;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class UpdateDialog extends DialogFragment{
	public static UpdateDialog newInstance(String releaseNote) {
		UpdateDialog dialog = new UpdateDialog();
		Bundle bundle = new Bundle();
		bundle.putString("desc", releaseNote);
		dialog.setArguments(bundle);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		String desc = bundle.getString("desc");
		return new AlertDialog.Builder(getActivity())
				.setTitle("发现新版本")
				.setMessage(desc)
				.setPositiveButton("立即更新",
						new DialogInterface.OnClickListener() {

							// The host must be a MainActivity, or the cast fails when this button
							// is pressed.
							@Override
							public void onClick(DialogInterface dialog, int which) {
								((MainActivity) getActivity()).openAboutPage();
							}
						}).setNegativeButton("稍候再说", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).create();
	}

}
