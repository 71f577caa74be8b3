/*
 * Thin wrappers that send HTTP requests through Ion and deliver the reply, parsed into T, to the
 * caller's callback. Most variants first check connectivity, showing a toast only when a dialog
 * was passed, then show that dialog and build the request. When the check fails nothing is sent
 * and the callback is never called. getWithQuery and getWithQueryAndDialog skip the check. Every
 * callback is wrapped by notice, so replies of type AosResponsor also reach NoticeDispatcher after
 * the caller has seen them. Dialogs are only shown here; nothing in this class dismisses them.
 */
package com.autonavi.love.net;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.autonavi.love.helper.NoticeDispatcher;
import com.autonavi.love.listener.IndexFilter;
import com.autonavi.server.aos.responsor.AosResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.io.File;
import java.util.List;

import org.apache.http.NameValuePair;

public class HttpHelper {

	/**
	 * Same as getWithDialog with no dialog, so when offline no toast appears and the callback is
	 * not called.
	 */
	public static <T> void get(Context context, String url, TypeToken<T> type,
			FutureCallback<T> callback) {
		getWithDialog(context, url, type, callback, null);
	}

	public static <T> void getWithDialog(Context context, String url,
			TypeToken<T> type, FutureCallback<T> callback, Dialog dialog) {
		if (isNetworkAvailable(context, dialog != null)) {
			// Only this method and getWithFilter check isShowing before show; the other dialog
			// variants call show unconditionally.
			if (dialog != null && !dialog.isShowing()) {
				dialog.show();
			}
			// The TypeToken tells Ion what type to parse the reply body into.
			Ion.with(context, url).as(type).setCallback(notice(callback));
		}
	}

	public static <T> void getWithFilter(Context context, IndexFilter filter,
			String url, TypeToken<T> type, FutureCallback<T> callback,
			Dialog dialog) {
		if (isNetworkAvailable(context, dialog != null)) {
			if (dialog != null && !dialog.isShowing()) {
				dialog.show();
			}
			Ion.with(context, url).as(type).setCallback(notice(callback));
		}
	}

	/**
	 * The callback receives Ion's Response wrapper rather than just the parsed value; notice
	 * unwraps it to reach the AosResponsor.
	 */
	public static <T> void getWithResponse(Context context, String url,
			TypeToken<T> type, FutureCallback<Response<T>> callback, Dialog dialog) {
		if (isNetworkAvailable(context, dialog != null)) {
			if (dialog != null) {
				dialog.show();
			}
			Ion.with(context, url).as(type).withResponse().setCallback(notice(callback));
		}
	}

	public static <T> void getWithParam(Context context, String url,
			String param, String data, TypeToken<T> type,
			FutureCallback<T> callback, Dialog dialog) {
		if (isNetworkAvailable(context, dialog != null)) {
			if (dialog != null) {
				dialog.show();
			}
			// Sends data as a single multipart field named param.
			Ion.with(context, url).setMultipartParameter(param, data).as(type).setCallback(notice(callback));
		}
	}

	public static <T> void postForm(Context context, String url,
			List<NameValuePair> nameValuePairs, TypeToken<T> type,
			FutureCallback<T> callback, Dialog dialog) {
		if (isNetworkAvailable(context, dialog != null)) {
			if (dialog != null) {
				dialog.show();
			}
			// Ion's builder changes type once a body parameter is added, so the first pair goes on
			// the B builder and later pairs on the U builder it returns.
			com.koushikdutta.ion.builder.Builders.Any.B ion = Ion.with(context, url);
			com.koushikdutta.ion.builder.Builders.Any.U builder = null;
			// Requires at least one pair, since the request is built from the builder that the
			// first pair creates.
			for (NameValuePair nameValuePair : nameValuePairs) {
				if (builder == null) {
					builder = ion.setBodyParameter(nameValuePair.getName(),
							nameValuePair.getValue());
				} else {
					builder.setBodyParameter(nameValuePair.getName(), nameValuePair.getValue());
				}
			}
			builder.as(type).setCallback(notice(callback));
		}
	}

	/**
	 * No connectivity check and no dialog; queryMap is sent unchanged as the string body.
	 */
	public static <T> void getWithQuery(Context context, String url,
			String queryMap, TypeToken<T> type, FutureCallback<T> callback) {
		Ion.with(context, url).setStringBody(queryMap).as(type).setCallback(notice(callback));
	}

	public static <T> void getWithQueryAndDialog(Context context, String url,
			String queryMap, TypeToken<T> type, FutureCallback<T> callback,
			Dialog dialog) {
		// Shown without any connectivity check, unlike the other dialog variants.
		if (dialog != null) {
			dialog.show();
		}
		Ion.with(context, url).setStringBody(queryMap).as(type).setCallback(notice(callback));
	}

	public static <T> void uploadFile(Context context, String url,
			String param, File file, TypeToken<T> type,
			FutureCallback<T> callback) {
		// Checks connectivity but never shows a toast, since needTips is false.
		if (isNetworkAvailable(context, false)) {
			Ion.with(context, url).setMultipartFile(param, file).as(type).setCallback(notice(callback));
		}
	}

	public static <T> void uploadFileWithParams(Context context, String url,
			String param, File file, List<NameValuePair> nameValuePairs,
			TypeToken<T> type, FutureCallback<Response<T>> callback, Dialog dialog) {
		if (isNetworkAvailable(context, dialog != null)) {
			if (dialog != null) {
				dialog.show();
			}
			// The file goes in as the multipart field param, then each pair is added as another
			// multipart field on the same builder; an empty list sends the file alone.
			com.koushikdutta.ion.builder.Builders.Any.M builder = Ion.with(context, url).setMultipartFile(param, file);
			for (NameValuePair nameValuePair : nameValuePairs) {
				builder.setMultipartParameter(nameValuePair.getName(), nameValuePair.getValue());
			}
			builder.as(type).withResponse().setCallback(notice(callback));
		}
	}

	/**
	 * Same form building as postForm, including the need for at least one pair, but the callback
	 * gets the Response wrapper.
	 */
	public static <T> void postFormWithResponse(Context context, String url,
			List<NameValuePair> nameValuePairs, TypeToken<T> type,
			FutureCallback<Response<T>> callback, Dialog dialog) {
		if (isNetworkAvailable(context, dialog != null)) {
			if (dialog != null) {
				dialog.show();
			}
			com.koushikdutta.ion.builder.Builders.Any.B ion = Ion.with(context, url);
			com.koushikdutta.ion.builder.Builders.Any.U builder = null;
			for (NameValuePair nameValuePair : nameValuePairs) {
				if (builder == null) {
					builder = ion.setBodyParameter(nameValuePair.getName(),
							nameValuePair.getValue());
				} else {
					builder.setBodyParameter(nameValuePair.getName(), nameValuePair.getValue());
				}
			}
			builder.as(type).withResponse().setCallback(notice(callback));
		}
	}

	/**
	 * Every reply passes through NoticeDispatcher (notice counts, login state, errors) once the
	 * caller's callback has run.
	 */
	private static <T> FutureCallback<T> notice(final FutureCallback<T> callback) {
		return new FutureCallback<T>() {
			@Override
			public void onCompleted(Exception e, T result) {
				// The caller's callback runs before the dispatcher, so an exception thrown from it
				// skips the notice handling. When result is null, both instanceof checks are false
				// and nothing is dispatched.
				callback.onCompleted(e, result);
				// Unwraps a Response so that plain and withResponse callbacks reach the same
				// AosResponsor check.
				Object reply = result instanceof Response ? ((Response<?>) result).getResult() : result;
				if (reply instanceof AosResponsor) {
					NoticeDispatcher.getInstance().handleNotice((AosResponsor) reply);
				}
			}
		};
	}

	public static boolean isNetworkAvailable(Context mContext, boolean needTips) {
		ConnectivityManager conMgr = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network; a network that is
		// present but not connected also counts as offline.
		NetworkInfo info = conMgr.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			if (needTips) {
				// The application context keeps the toast independent of the caller's activity.
				Toast.makeText(mContext.getApplicationContext(),
						"\u60a8\u7684\u7f51\u7edc\u8fde\u63a5\u51fa\u95ee\u9898\u4e86\uff0c\u8bf7\u7a0d\u540e...", Toast.LENGTH_LONG)
						.show();
			}
			return false;
		} else {
			return true;
		}
	}

}
