/*
 * Shows a full-width sheet at the bottom of the screen for one post, read from the
 * "bundle_key_bbs" argument, with a delete button and a cancel button. Delete passes the post to
 * the host activity's deleteBbs, and either button closes the sheet.
 */
package com.autonavi.love;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;

import com.autonavi.love.data.MyBbs;

public class BbsOperationDialog extends DialogFragment implements OnClickListener{

	public MyBbs bbs;
	public Bundle arguments;
	private MyWordsPublishActivity activity;
	
	/**
	 * The host must be a MyWordsPublishActivity, or this cast throws. onCreateDialog also reads
	 * the cancel label through this reference.
	 */
	@Override
	public void onAttach(Activity act){
		super.onAttach(act);
		activity=(MyWordsPublishActivity) act;
	}
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		
		arguments=getArguments();
		bbs=(MyBbs) arguments.getParcelable("bundle_key_bbs");
		
		Dialog dialog=new Dialog(getActivity(),R.style.FloatingDialog);
		dialog.setContentView(R.layout.bbs_opration);
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		
		Button deleteButton=(Button)dialog.findViewById(R.id.choice_one);
		deleteButton.setText("删除");
		deleteButton.setOnClickListener(this);
		
		Button cancel=(Button)dialog.findViewById(R.id.cancel);
		cancel.setText(activity.getString(R.string.cancel));
		cancel.setOnClickListener(this);
		
		dialog.getWindow().setWindowAnimations(R.style.custom_dlg_animation);
		return dialog;
	}
	
	/**
	 * Only choice_one triggers an action. The cancel button falls through to the shared dismiss
	 * below.
	 */
	@Override
	public void onClick(View v){
		
		switch(v.getId()){
		
		case R.id.choice_one:
			activity.deleteBbs(bbs);
			break;
		}
		
		dismiss();
	}
	
	
}
