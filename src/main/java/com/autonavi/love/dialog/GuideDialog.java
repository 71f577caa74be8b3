/*
 * A transparent guide overlay that shows one of two images and closes when its background is
 * tapped. Type 1 shows the dynamic guide and sets the right divider to 5dp. Type 2 shows the
 * friend guide, hides both side panels and sets the divider to 1dp.
 */
package com.autonavi.love.dialog;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.autonavi.love.BaseActivity;
import com.autonavi.love.R;
import com.autonavi.love.util.AppHelper;

/**
 *  新手引导dialog
 */
public class GuideDialog extends Dialog implements View.OnClickListener{
	private BaseActivity activity;
	private ImageView guideImage;
	private int guideType;

	public GuideDialog(BaseActivity activity, int guideType) {
		super(activity, R.style.TransparentDialog);
		this.activity = activity;
		this.guideType = guideType;
		initViews();
	}

	private void initViews() {
		setContentView(R.layout.new_guide_dialog);
		guideImage = ((ImageView)findViewById(R.id.iv_guide_img));
		View view = findViewById(R.id.right_div);
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// Any other guideType leaves the image empty and the divider width unchanged.
		switch(guideType){
		case 1:
			guideImage.setImageResource(R.drawable.dynamic_guide_img);
			params.width = AppHelper.dpToPx(activity,5);
			break;
		case 2: 
			guideImage.setImageResource(R.drawable.friend_guide_img);
			findViewById(R.id.rl_left).setVisibility(View.GONE);
			findViewById(R.id.rl_right).setVisibility(View.GONE);
			params.width = AppHelper.dpToPx(activity,1);
			break;
		}
		// The new width takes effect only once the params are set back on the view.
		view.setLayoutParams(params);
		findViewById(R.id.rl_bg).setOnClickListener(this);
	}
	

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.rl_bg:
			this.dismiss();
			break;
		}
	}


}
