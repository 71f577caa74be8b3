/*
 * Reads, writes and deletes files in the app's private files directory. Errors are logged and
 * become a null result or a no-op.
 */
package com.autonavi.love.util;

import android.content.Context;

import com.autonavi.love.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileUtil {
	public static void deleteFile(String url) {
		// The name resolves under getFilesDir, the same directory that openFileOutput and
		// openFileInput use.
		File file = new File(MyApplication.getInstance().getFilesDir(), url);
		if (file.exists()) {
			file.delete();
		}
	}

	public static void writeFile(Context context, String fileName, String content) {
		try {
			// MODE_PRIVATE replaces any existing content. The text is encoded in the
			// platform-default charset.
			FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			fos.write(content.getBytes());
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the whole file into memory; returns null if the file is missing or a read fails.
	 */
	public static byte[] readFile(Context context, String fileName) {
		try {
			FileInputStream inputStream = context.openFileInput(fileName);
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			int len = 0;
			while ((len = inputStream.read(buffer)) != -1) {
				output.write(buffer, 0, len);
			}
			output.close();
			inputStream.close();
			byte[] bytes = output.toByteArray();
			return bytes;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
