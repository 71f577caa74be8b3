/*
 * Static logging helpers that write to the Android log and manage log files under "<external
 * storage>/Ixnoria/<logDirName>". setLogDirName must run first, because getLogDir returns null
 * until then and the session and error-log setup then do nothing and return false. A session opens
 * an appending debug writer, the error log is shared by every session, and closeWriters flushes
 * and releases both writers. Failures while opening or closing files do not throw; they are
 * counted and reported through countError.
 */
package com.ixnoria.sdk.logging;

import android.os.Environment;
import android.util.Log;

import com.ixnoria.sdk.util.AlUtility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * General logger.
 *
 */
public final class Logger {

	static String tag = Logger.class.getSimpleName();

	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

	private static BufferedWriter debugWriter = null;
	private static BufferedWriter errorWriter = null;

	/**
	 * Read once when the class loads, so a later change of the external storage root is not seen.
	 */
	private static final String externalDir = Environment.getExternalStorageDirectory().toString();
	private static String sessionName = null;
	private static long sessionStartTime = 0l;

	private static final String rootDir = "Ixnoria";
	private static String debugLogPath = null;
	private static String debugZipPath = null;

	private static int errorCount = 0;
	private static String logDirName = null;

	public static void setLogDirName(String dirName) {
		logDirName = dirName;
	}

	public static String getSessionName() {
		return sessionName;
	}

	/**
	 * For dirName "logs" this gives "<external>/Ixnoria/logs". A null result tells callers to skip
	 * file logging.
	 */
	public static String getLogDir() {
		if (logDirName != null) {
			return String.format("%s/%s/%s", externalDir, rootDir, logDirName);
		} else {
			return null;
		}
	}

	/**
	 * mkdirs also creates missing parent folders; its result is ignored, so a failure only shows
	 * up later when the writer cannot be opened.
	 */
	private static void ensureDir(String dirPath) {
		File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * Returns true whenever the log directory is known, even if opening the debug writer failed
	 * and only bumped errorCount.
	 */
	private static boolean startSession(String sessionName) {
		Logger.sessionName = sessionName;
		sessionStartTime = System.currentTimeMillis();

		String sessionDir = getLogDir();
		if (sessionDir != null) {
			ensureDir(sessionDir);
			// For session "s1" this gives "<dir>/ixnoria_debug_s1.log" and
			// "<dir>/ixnoria_debug_s1.zip". The file is opened in append mode, so reusing a session
			// name extends the old log.
			debugLogPath = String.format("%s/%s%s.log", sessionDir, "ixnoria_debug_", sessionName);
			debugZipPath = String.format("%s/%s%s.zip", sessionDir, "ixnoria_debug_", sessionName);

			try {
				debugWriter = new BufferedWriter(new FileWriter(debugLogPath, true));
			} catch (IOException ex) {
				countError(String.format(" createDebugLogFile failed: %s", ex.toString()));
			}
			return true;
		}
		return false;
	}

    public static void logInfo(String tag, String message) {
        // info logging is disabled
    }

    public static void logInfoWithThread(String tag, String message) {
        logInfo(tag, String.format("%s [%s]", message, Thread.currentThread().getName()));
    }

	/**
	 * Each call starts a new thread, which reads the static paths when it runs rather than when
	 * the call is made.
	 */
	private static void zipDebugLog() {
		if (debugLogPath != null && debugZipPath != null) {
			Thread zipThread = new Thread(zipTask);
			zipThread.start();
		}
	}

	private static Runnable zipTask = new Runnable() {
		@Override
		public void run() {
			String[] pathes = { debugLogPath };
			try {
				AlUtility.zipFiles(pathes, debugZipPath);
			} catch (IOException ex) {
				logError(tag,"[log] error when zip files: " + ex.getMessage());
			}
		}
	};



	/**
	 * All sessions share one ixnoria_error.log per log directory, opened in append mode.
	 */
	private static boolean startErrorLog() {
		String sessionDir = getLogDir();
		if (sessionDir != null) {
			ensureDir(sessionDir);
			try {
				String errorPath = String.format("%s/%s", sessionDir, "ixnoria_error.log");
				errorWriter = new BufferedWriter(new FileWriter(errorPath, true));
			} catch (IOException ex) {
				countError(ex.toString());
			}
			return true;
		}
		return false;
	}

	/**
	 * Goes only to the Android log under the caller's tag; errorWriter is not written here.
	 */
	public static void logError(String tag, String message) {

		Log.e(tag, message);
	}

	public static void closeWriters() {
		closeDebugWriter();
		closeErrorWriter();
	}

	/**
	 * Setting the writer to null after closing makes a second call do nothing.
	 */
	private static void closeDebugWriter() {
		try {
			if (debugWriter != null) {
				debugWriter.flush();
				debugWriter.close();
				debugWriter = null;
			}
		} catch (IOException ex) {
			countError(String.format("close debug log failed: %s", ex.toString()));
		}
	}

	private static void closeErrorWriter() {
		try {
			if (errorWriter != null) {
				errorWriter.flush();
				errorWriter.close();
				errorWriter = null;
			}
		} catch (IOException ex) {
			countError(String.format("close error log failed: %s", ex.toString()));
		}
	}

	/**
	 * The count is never reset, so it covers every failure since the class loaded.
	 */
	private static void countError(String err) {
		errorCount++;
		Log.e(tag, String.format("[log] [countError] %s (errorCount=%d)", err, errorCount));
	}

}
