/*
 * Helpers for camera photos: naming new jpg files, building a system crop intent, writing bitmaps
 * under cameraDir and decoding large images at a reduced size. The save methods chain down to
 * saveBitmapToPath, which creates missing folders and reports failure as null rather than
 * throwing.
 */
package com.autonavi.love.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageUtils {

	/**
	 * Where the camera writes and the app keeps its photos, on external storage. Callers create it.
	 */
	public static File cameraDir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");

	/**
	 * Counter appended to every name. createJpgName is synchronized, so two calls in the same
	 * second still get different numbers; the counter restarts at 0 in each process.
	 */
	private static int sequence;

	/**
	 * A new file name such as IMG_20140612_153012_1.jpg.
	 */
	public static synchronized String createJpgName() {
		// Locale.CHINA fixes the date text so file names do not depend on the device locale.
		String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
		return "IMG_" + time + "_" + (++sequence) + ".jpg";
	}

	/**
	 * Asks the system cropper for a square crop of size x size pixels, returned as the "data" extra.
	 */
	public static Intent createCropIntent(Context context, Uri uri, int size) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", size);
		intent.putExtra("outputY", size);
		intent.putExtra("return-data", true);
		return intent;
	}

	/**
	 * Saves the bitmap as a new jpg in cameraDir; returns its path, or null when it can't be written.
	 */
	public static String saveBitmapToCamera(Context context, Bitmap bitmap) {
		return saveBitmapToNamedFile(context, bitmap, createJpgName());
	}

	/**
	 * Saves the bitmap as a jpg named name in cameraDir; returns its path, or null when it can't be
	 * written.
	 */
	public static String saveBitmapToNamedFile(Context context, Bitmap bitmap, String name) {
		return saveBitmapToPath(context, bitmap, new File(cameraDir, name).getPath());
	}

	/**
	 * Writes the bitmap as a jpg to path, replacing the file; returns path, or null when it can't be
	 * written.
	 */
	public static String saveBitmapToPath(Context context, Bitmap bitmap, String path) {
		File file = new File(path);
		// Missing parent folders are created first. If that fails, opening the stream throws
		// FileNotFoundException, an IOException, and the method returns null.
		if (file.getParentFile() != null && !file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			return path;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// The stream is closed in finally on success and on failure. A close error is only
			// logged, and the path already chosen is still returned.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Decodes the image at path, halving it while both sides stay at least width x height.
	 */
	public static Bitmap decodeSampledBitmap(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first decode only fills outWidth and outHeight; no pixels are loaded.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// Doubles the sample size while the next halving still keeps both sides at least the
		// target. Example: a 4000x3000 image for 1000x1000 passes at 2000x1500 and fails at
		// 1000x750, so sampleSize is 2.
		while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
}
