/*
 * Shows a full-width picker dialog anchored to the bottom of the screen, with up to two choice
 * buttons and a cancel button. Callers set it up through newInstance, which stores labels and
 * listeners in fields before the fragment is shown. onCreateDialog then reads those fields to
 * decide which buttons appear. Every click goes through onClick, which notifies the matching
 * listener, if one is set, with the button's id as the choice code and then dismisses the dialog.
 */
package com.autonavi.love;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;

public class ChoiceDialogFragment extends DialogFragment implements View.OnClickListener{
	
	/**
	 * Set in onAttach, which the framework runs before onCreateDialog; onCreateDialog reads the
	 * cancel label through it.
	 */
	private FragmentActivity activity;
	private String firstLabel;
	private String secondLabel;
	private String thirdLabel;
	private OnChoiceListener firstListener;
	private OnChoiceListener secondListener;
	private OnChoiceListener thirdListener;
		
	/**
	 * Only stores the values and validates none of them, so a null or empty label simply hides
	 * that button later.
	 */
	public static ChoiceDialogFragment newInstance(String firstLabel, String secondLabel, String thirdLabel, OnChoiceListener firstListener, OnChoiceListener secondListener, OnChoiceListener thirdListener) {
		ChoiceDialogFragment choiceDialogFragment = new ChoiceDialogFragment();
		choiceDialogFragment.setFirstLabel(firstLabel);
		choiceDialogFragment.setSecondLabel(secondLabel);
		choiceDialogFragment.setThirdLabel(thirdLabel);
		choiceDialogFragment.setFirstListener(firstListener);
		choiceDialogFragment.setSecondListener(secondListener);
		choiceDialogFragment.setThirdListener(thirdListener);
		return choiceDialogFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (FragmentActivity) activity;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.FloatingDialog);
		dialog.setContentView(R.layout.common_picker);
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		Button choiceOne = (Button) dialog.findViewById(R.id.choice_one);
		
		
		// A choice button is shown only for a non-null, non-empty label. For example, secondLabel
		// "" hides choice_two and gives it no click listener, so secondListener can never fire.
		if (firstLabel != null && !firstLabel.equals("")) {
			choiceOne.setText(firstLabel);
			choiceOne.setOnClickListener(this);
			choiceOne.setVisibility(View.VISIBLE);
		}else{
			choiceOne.setVisibility(View.GONE);
		}
		
		Button choiceTwo = (Button) dialog.findViewById(R.id.choice_two);		
		
		if (secondLabel != null && !secondLabel.equals("")) {
			choiceTwo.setText(secondLabel);
			choiceTwo.setOnClickListener(this);
			choiceTwo.setVisibility(View.VISIBLE);
		}else{
			choiceTwo.setVisibility(View.GONE);
		}
			
		Button choiceCancel = (Button) dialog.findViewById(R.id.cancel);	
		choiceCancel.setText(activity.getString(R.string.cancel));
		choiceCancel.setOnClickListener(this);
		dialog.getWindow().setWindowAnimations(R.style.custom_dlg_animation);
		return dialog;
	}

	@Override
	public void onClick(View v) {
		// Cancel falls into default and only dismisses. The listener receives R.id.choice_one or
		// R.id.choice_two, not an index.
		switch (v.getId()) {
		case R.id.choice_one:
			if (null != firstListener){
				firstListener.onChoiceSelected(v, R.id.choice_one);				
			}			
			break;
		case R.id.choice_two:
			if (null != secondListener)
				secondListener.onChoiceSelected(v, R.id.choice_two);
			break;
		default:
			break;
		}
		// Runs after the listener returns, so a listener still sees the dialog open.
		dismiss();
	}
	
	public void setFirstLabel(String firstLabel) {
		this.firstLabel = firstLabel;
	}


	public void setSecondLabel(String secondLabel) {
		this.secondLabel = secondLabel;
	}
	
	public void setThirdLabel(String thirdLabel) {
		this.thirdLabel = thirdLabel;
	}

	public void setFirstListener(OnChoiceListener firstListener) {
		this.firstListener = firstListener;
	}

	public void setSecondListener(OnChoiceListener secondListener) {
		this.secondListener = secondListener;
	}

	public void setThirdListener(OnChoiceListener thirdListener) {
		this.thirdListener = thirdListener;
	}


	/**
	 * Implemented by callers to react to a picked choice; choiceCode is the clicked button's view
	 * id.
	 */
	public interface OnChoiceListener {
		void onChoiceSelected(View v, int choiceCode);
	}
	
}
