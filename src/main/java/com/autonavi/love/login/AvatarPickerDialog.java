/*
 * Shows a full-width sheet at the bottom of the screen that lets the user take a new avatar photo,
 * pick one from the gallery, or cancel. The hosting AvatarSettingActivity is captured in onAttach,
 * and it starts both external activities. Their results therefore return to that activity, with
 * request code 12321 for the gallery and 12323 for the camera. On the camera path the target file
 * is placed in the activity's photoFile before launch.
 */
package com.autonavi.love.login;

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

import com.autonavi.love.R;
import com.autonavi.love.util.ImageUtils;

import java.io.File;

public class AvatarPickerDialog extends DialogFragment implements View.OnClickListener {
    
    /**
     * Set in onAttach, where the cast means this dialog can only be attached to an
     * AvatarSettingActivity; any other host throws ClassCastException.
     */
    AvatarSettingActivity settingActivity;
    
    public static AvatarPickerDialog newInstance() {
        return new AvatarPickerDialog();
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        settingActivity = (AvatarSettingActivity) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.FloatingDialog);
        dialog.setContentView(R.layout.common_picker);

        dialog.setCanceledOnTouchOutside(true);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);

        // The shared picker layout's generic buttons are relabelled here: choice_one becomes the
        // camera option and choice_two the gallery option, and onClick dispatches on those ids.
        Button btnTakePhoto = (Button) dialog.findViewById(R.id.choice_one);
        btnTakePhoto.setText(settingActivity.getString(R.string.take_photo));
        btnTakePhoto.setOnClickListener(this);

        Button btnAlbum = (Button) dialog.findViewById(R.id.choice_two);
        btnAlbum.setText(settingActivity.getString(R.string.from_files));
        btnAlbum.setOnClickListener(this);

        Button btnCancel = (Button) dialog.findViewById(R.id.cancel);
        btnCancel.setText(settingActivity.getString(R.string.cancel));
        btnCancel.setOnClickListener(this);

        dialog.getWindow().setWindowAnimations(R.style.custom_dlg_animation);
        return dialog;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

        case R.id.choice_one:
            // The photo is written under ImageUtils.cameraDir, so the camera is only launched when
            // external storage is mounted; otherwise a toast is shown, and the dialog still
            // closes.
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                takePhoto();
            } else {
                Toast.makeText(settingActivity.getApplicationContext(),
                        getResources().getString(R.string.sd_not_exist),
                        Toast.LENGTH_SHORT).show();
            }
            dismiss();
            break;
        case R.id.choice_two:
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            // Started from the activity rather than from this fragment, so the picked image comes
            // back to the activity's onActivityResult.
            settingActivity.startActivityForResult(intent, 12321);
            dismiss();
            break;
        case R.id.cancel:
            dismiss();
            break;

        default:
            break;
        }
    }
    
    public void takePhoto() {
        try {

            if (!ImageUtils.cameraDir.exists()) {
                ImageUtils.cameraDir.mkdirs();
            }
            
            String fileName = ImageUtils.createJpgName();
            // Stored on the activity before launching so it knows which file the camera wrote when
            // the result arrives. If no camera app exists, the field is still set although nothing
            // was started.
            settingActivity.photoFile = new File(ImageUtils.cameraDir, fileName);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT asks the camera app to write the full-size image into this file.
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(settingActivity.photoFile));
            settingActivity.startActivityForResult(intent, 12323);

        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
