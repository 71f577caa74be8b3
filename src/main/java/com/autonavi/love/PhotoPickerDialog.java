/*
 * Bottom sheet that offers to take a photo with the camera or to pick one from the gallery, for a
 * ProfileSettingActivity host. Both routes launch the external app through the host's
 * startActivityForResult, so the result is delivered to the activity rather than to this
 * short-lived dialog. Request code 12321 is sent for a gallery pick and 12323 for a capture. For a
 * capture, the target file is stored on the activity before launching, so it is still known when
 * the result comes back.
 */
package com.autonavi.love;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.autonavi.love.util.ImageUtils;

import java.io.File;

public class PhotoPickerDialog extends DialogFragment implements View.OnClickListener {
	ProfileSettingActivity settingActivity;

	public static PhotoPickerDialog newInstance() {
		PhotoPickerDialog menuDlg = new PhotoPickerDialog();
		return menuDlg;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a ProfileSettingActivity, or this cast throws; the button labels and
		// the photo file both go through it.
		settingActivity = (ProfileSettingActivity) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.FloatingDialog);
		dialog.setContentView(R.layout.common_picker);
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		dialog.getWindow().setGravity(Gravity.BOTTOM);

		Button choice_one = (Button) dialog.findViewById(R.id.choice_one);
		choice_one.setText(settingActivity.getString(R.string.take_photo));
		choice_one.setOnClickListener(this);

		Button choice_two = (Button) dialog.findViewById(R.id.choice_two);
		choice_two.setText(settingActivity.getString(R.string.from_files));
		choice_two.setOnClickListener(this);

		Button cancel = (Button) dialog.findViewById(R.id.cancel);
		cancel.setText(settingActivity.getString(R.string.cancel));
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
			String state = Environment.getExternalStorageState();
			// The camera output goes to external storage, so without mounted media only a toast is
			// shown; the dialog is still dismissed below.
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				openCamera();
			} else {
				Toast.makeText(settingActivity.getApplicationContext(),
						this.getResources().getString(R.string.sd_not_exist),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.choice_two:
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			settingActivity.startActivityForResult(intent, 12321);
			break;
		// Clicks from any other view return early and keep the dialog open; the three known
		// buttons all reach dismiss.
		default:
			return;
		}
		dismiss();
	}

	/**
	 * 打开相机
	 * */
	public void openCamera() {
		try {
			if (!ImageUtils.cameraDir.exists()) {
				ImageUtils.cameraDir.mkdirs();
			}
			// Each call gets a new name from createJpgName, in a directory created first so the
			// camera app can write into it. The activity keeps the File because with EXTRA_OUTPUT
			// the image is written to that file rather than returned in the result intent.
			settingActivity.photoFile = new File(ImageUtils.cameraDir,
					ImageUtils.createJpgName());
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(settingActivity.photoFile));
			settingActivity.startActivityForResult(intent, 12323);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
}
