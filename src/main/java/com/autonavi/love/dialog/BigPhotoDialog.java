/*
 * Shows one photo in a centred square dialog that closes on an outside touch. The window side
 * equals the shorter screen side. A background image fills the square, and the photo sits centred
 * and 5dp smaller. The photo loads through Universal Image Loader and falls back to a default
 * avatar on failure or cancel.
 */
package com.autonavi.love.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.autonavi.love.R;
import com.autonavi.love.util.ScreenUtils;
import com.autonavi.love.util.AppHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

/**
 *  相册查看大头像Dialog
 */
public class BigPhotoDialog extends Dialog {

	/**
	 * The number of dp taken off the photo's width and height, so about half of it shows as a
	 * border of background on each side.
	 */
	private final int margin = 5;

	public BigPhotoDialog(Activity context, String photoPath) {
		super(context, R.style.FloatingDialog);
		setContentView(R.layout.dialog_big_photo);
		// Example: a 720x1280 screen gives a 720px square. At density 2 the photo becomes 710px,
		// leaving 5px of background on each side.
		int minValue = Math.min(ScreenUtils.getScreenWidth(context), ScreenUtils.getScreenHeight(context));
		getWindow().setLayout(minValue, minValue);
		getWindow().setGravity(Gravity.CENTER);
		setCanceledOnTouchOutside(true);
		final ImageView photo = (ImageView) findViewById(R.id.iv_big_photo);
		final ImageView bgView = (ImageView) findViewById(R.id.iv_big_photo_bg);
		RelativeLayout.LayoutParams photoParams = new RelativeLayout.LayoutParams(minValue - AppHelper.dpToPx(context,margin),
				minValue - AppHelper.dpToPx(context,margin));
		photoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		photo.setLayoutParams(photoParams);
		RelativeLayout.LayoutParams bgParams = new RelativeLayout.LayoutParams(minValue,minValue);
		bgParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		bgView.setLayoutParams(bgParams);
		// Only failure and cancel act here. On success the loader's bitmap stays in place.
		ImageLoader.getInstance().displayImage(photoPath, photo, new ImageLoadingListener(){
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				photo.setImageResource(R.drawable.userinfo_avatar_blue);
			}
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			}
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				photo.setImageResource(R.drawable.userinfo_avatar_blue);
			}
		});
	}

}
