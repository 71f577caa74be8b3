/*
 * Crops an image into a square as wide as the screen. loadData decodes the file path from the
 * "image" extra, down-sampled toward the display width, and passes it to the ImageCropper. The
 * confirm button puts the cropped bitmap into the profile fragment's background on the
 * MainActivity held in MyApplication.fragmentActivity. It then finishes, whether or not a crop was
 * produced.
 */
package com.autonavi.love;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;

import com.autonavi.love.util.ImageUtils;
import com.leashin.imagecropper.ImageCropper;

public class ClippingPhotoActivity extends BaseActivity implements
		View.OnClickListener {

	private ImageCropper cropper;
	private Button confirmButton;

	private Bitmap cropImage;

	@Override
	protected void initViews() {
		super.initViews();

		setContentView(R.layout.activity_clipping_photo);

		cropper = (ImageCropper) findViewById(R.id.ic_bg);
		confirmButton = (Button) findViewById(R.id.btn_choose);
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		confirmButton.setOnClickListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void loadData() {
		super.loadData();

		String image = this.getIntent().getStringExtra("image");
		int width = this.getWindowManager().getDefaultDisplay().getWidth();
		// Equal width and height keep the crop square, for example 1080 by 1080 on a display 1080
		// pixels wide.
		cropper.setCropSize(width, width);
		Bitmap bitmap = ImageUtils.decodeSampledBitmap(image, width,
				width);

		cropper.setImageBitmap(bitmap);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_choose:

			cropImage = cropper.getCropImage();

			if (cropImage != null) {
				// fragmentActivity must be a MainActivity, or this cast throws.
				MainActivity mainActivity = (MainActivity) MyApplication.fragmentActivity;
				if (mainActivity.profileFragment != null) {
					mainActivity.profileFragment.backgroundImage.setImageBitmap(cropImage);
				}
			}
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
