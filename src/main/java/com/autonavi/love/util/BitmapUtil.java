/*
 * Turns encoded image bytes into a round avatar, snapshots views into bitmaps, and encodes bitmaps
 * as PNG bytes. makeCircleAvatar first reads only the image bounds and picks a power-of-two sample
 * size. It then decodes the image and stretches small results toward 300 pixels. Next it saves the
 * uncropped bitmap through ImageUtils, and finally masks a centred square crop into a circle. The
 * two capture methods force a measure and layout pass before reading the view's drawing cache.
 */
package com.autonavi.love.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.View;

import java.io.ByteArrayOutputStream;

public class BitmapUtil {
	/**
	 * Holds the file path of the saved uncropped bitmap together with the circular in-memory
	 * bitmap.
	 */
	public static class AvatarResult {
		public String path;
		public Bitmap bitmap;
	}

	public static AvatarResult makeCircleAvatar(Context context, byte[] imageData, int size) {

		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		// A bounds-only decode returns no bitmap and only fills outWidth and outHeight, which
		// drive the sample size below.
		bitmapOptions.inJustDecodeBounds = true;
		Bitmap originalBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, bitmapOptions);
		int suggestedSize = AppHelper.dpToPx(context, size);
		int imageWidth = bitmapOptions.outWidth;
		int imageHeight = bitmapOptions.outHeight;
		// Starts at 1 so that the sample size 2^(size2-1) is 1 when no halving fits.
		int size2 = 1;
		// Count how many times both sides can be halved while staying above the target size
		while (true) {
			if ((imageWidth / 2 >= suggestedSize) && (imageHeight / 2 >= suggestedSize)) {
				imageWidth /= 2;
				imageHeight /= 2;
				size2++;
			} else {
				break;
			}
		}
		bitmapOptions = new BitmapFactory.Options();
		// Example: a 1000x800 image with a 100 px target halves to 500x400, then 250x200, then
		// 125x100, and stops at 62x50, so size2 is 4 and inSampleSize is 8. imageWidth and
		// imageHeight keep these halved values and are used for the crop unless the branch below
		// replaces them.
		bitmapOptions.inSampleSize = (int) Math.pow(2, size2 - 1);
		originalBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, bitmapOptions);
		// Each axis under 300 px is scaled by 300/side, and an axis already at 300 or more keeps
		// scale 1, so the aspect ratio can change. For example, 125x100 becomes 300x300.
		if (originalBitmap.getWidth() < 300 || originalBitmap.getHeight() < 300) {
			float scaleW = 300 / (float) originalBitmap.getWidth();
			scaleW = scaleW < 1 ? 1 : 300 / (float) originalBitmap.getWidth();
			float scaleH = 300 / (float) originalBitmap.getHeight();
			scaleH = scaleH < 1 ? 1 : 300 / (float) originalBitmap.getHeight();
			Matrix matrix = new Matrix();
			matrix.postScale(scaleW, scaleH);
			Bitmap tmp = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
			// createBitmap can hand back the source itself, so the old bitmap is recycled and the
			// sizes refreshed only when a new one was made.
			if (tmp != originalBitmap) {
				originalBitmap.recycle();
				originalBitmap = tmp;
				imageWidth = originalBitmap.getWidth();
				imageHeight = originalBitmap.getHeight();
			}
		}
		AvatarResult result = new AvatarResult();
		// The saved copy is the decoded or rescaled image before any cropping.
		result.path = ImageUtils.saveBitmapToNamedFile(context, originalBitmap, "origin_" + ImageUtils.createJpgName());
		Bitmap meatBitmap = null;
		Rect srcRect = null;
		Rect destRect = null;
		float radius = 0;
		// The shorter side sets the square, and the longer side is trimmed evenly at both ends.
		// For example, 300x200 takes source x 50..250 into a 200x200 target with radius 100.
		if (imageWidth >= imageHeight) {
			meatBitmap = Bitmap.createBitmap(imageHeight, imageHeight, Bitmap.Config.ARGB_8888);
			srcRect = new Rect((imageWidth - imageHeight) / 2, 0, imageWidth - (imageWidth - imageHeight) / 2, imageHeight);
			destRect = new Rect(0, 0, imageHeight, imageHeight);
			radius = imageHeight / 2.0f;
		} else {
			meatBitmap = Bitmap.createBitmap(imageWidth, imageWidth, Bitmap.Config.ARGB_8888);
			srcRect = new Rect(0, (imageHeight - imageWidth) / 2, imageWidth, imageHeight - (imageHeight - imageWidth) / 2);
			destRect = new Rect(0, 0, imageWidth, imageWidth);
			radius = imageWidth / 2.0f;
		}
		Canvas canvas = new Canvas(meatBitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		// The order matters: clear to transparent, draw an opaque circle, then with SRC_IN the
		// bitmap only lands where the circle is, so the corners stay transparent.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawCircle(radius, radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(originalBitmap, srcRect, destRect, paint);
		result.bitmap = meatBitmap;
		return result;
	}

	public static Bitmap captureView(View view) {
		// Layout reuses the view's current position and current width and height, not the measured
		// size, so a view that has never been laid out yields an empty capture.
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(view.getLeft(), view.getTop(), view.getLeft() + view.getWidth(), view.getTop() + view.getHeight());
		view.buildDrawingCache();
		// The returned bitmap is the view's own drawing cache, not a separate copy made here.
		return view.getDrawingCache();
	}

	public static Bitmap captureMeasuredView(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// Lays the view out at the origin with its measured size, so it also works for a view that
		// has not been laid out yet.
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		return view.getDrawingCache();
	}

	public static byte[] toPngBytes(Bitmap bitmap, boolean autoRecycle) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument has no effect. Recycling only happens after
		// compress has written every byte into the stream.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
		if (autoRecycle) {
			bitmap.recycle();
		}
		byte[] bytes = outputStream.toByteArray();
		try {
			outputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytes;
	}
}
