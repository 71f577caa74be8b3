package com.autonavi.love.net;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.autonavi.love.listener.IndexFilter;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.b.f;
import com.koushikdutta.ion.e_2;
import com.koushikdutta.ion.n;

import java.io.File;
import java.util.List;

import org.apache.http.NameValuePair;

public class HttpHelper {

	public static <T> void get(Context context, String url, TypeToken<T> type,
			f<T> callback) {
		getWithDialog(context, url, type, callback, null);
	}

	public static <T> void getWithDialog(Context context, String url,
			TypeToken<T> type, f<T> callback, Dialog dialog) {
		if (isNetworkAvailable(context, dialog != null)) {
			if (dialog != null && !dialog.isShowing()) {
				dialog.show();
			}
			e_2.a(context, url).a(type).a(callback);
		}
	}

	public static <T> void getWithFilter(Context context, IndexFilter filter,
			String url, TypeToken<T> type, f<T> callback,
			Dialog dialog) {
		if (isNetworkAvailable(context, dialog != null)) {
			if (dialog != null && !dialog.isShowing()) {
				dialog.show();
			}
			e_2.a(context, url).a(type).a(filter, callback);
		}
	}

	public static <T> void getWithResponse(Context context, String url,
			TypeToken<T> type, f<n<T>> callback, Dialog dialog) {
		if (isNetworkAvailable(context, dialog != null)) {
			if (dialog != null) {
				dialog.show();
			}
			e_2.a(context, url).a(type).j().a(callback);
		}
	}

	public static <T> void getWithParam(Context context, String url,
			String param, String data, TypeToken<T> type,
			f<T> callback, Dialog dialog) {
		if (isNetworkAvailable(context, dialog != null)) {
			if (dialog != null) {
				dialog.show();
			}
			e_2.a(context, url).d(param, data).a(type).a(callback);
		}
	}

	public static <T> void postForm(Context context, String url,
			List<NameValuePair> nameValuePairs, TypeToken<T> type,
			f<T> callback, Dialog dialog) {
		if (isNetworkAvailable(context, dialog != null)) {
			if (dialog != null) {
				dialog.show();
			}
			com.koushikdutta.ion.b.a_2.a_3.a_4 ion = e_2.a(context, url);
			com.koushikdutta.ion.b.a_2.a_3.f builder = null;
			for (NameValuePair nameValuePair : nameValuePairs) {
				if (builder == null) {
					builder = ion.f(nameValuePair.getName(),
							nameValuePair.getValue());
				} else {
					builder.f(nameValuePair.getName(), nameValuePair.getValue());
				}
			}
			builder.a(type).a(callback);
		}
	}

	public static <T> void getWithQuery(Context context, String url,
			String queryMap, TypeToken<T> type, f<T> callback) {
		e_2.a(context, url).d(queryMap).a(type).a(callback);
	}

	public static <T> void getWithQueryAndDialog(Context context, String url,
			String queryMap, TypeToken<T> type, f<T> callback,
			Dialog dialog) {
		if (dialog != null) {
			dialog.show();
		}
		e_2.a(context, url).d(queryMap).a(type).a(callback);
	}

	public static <T> void uploadFile(Context context, String url,
			String param, File file, TypeToken<T> type,
			f<T> callback) {
		if (isNetworkAvailable(context, false)) {
			e_2.a(context, url).b(param, file).a(type).a(callback);
		}
	}

	public static <T> void uploadFileWithParams(Context context, String url,
			String param, File file, List<NameValuePair> nameValuePairs,
			TypeToken<T> type, f<n<T>> callback, Dialog dialog) {
		if (isNetworkAvailable(context, dialog != null)) {
			if (dialog != null) {
				dialog.show();
			}
			com.koushikdutta.ion.b.a_2.a_3.e builder = e_2.a(context, url).b(param, file);
			for (NameValuePair nameValuePair : nameValuePairs) {
				builder.d(nameValuePair.getName(), nameValuePair.getValue());
			}
			builder.a(type).j().a(callback);
		}
	}

	public static <T> void postFormWithResponse(Context context, String url,
			List<NameValuePair> nameValuePairs, TypeToken<T> type,
			f<n<T>> callback, Dialog dialog) {
		if (isNetworkAvailable(context, dialog != null)) {
			if (dialog != null) {
				dialog.show();
			}
			com.koushikdutta.ion.b.a_2.a_3.a_4 ion = e_2.a(context, url);
			com.koushikdutta.ion.b.a_2.a_3.f builder = null;
			for (NameValuePair nameValuePair : nameValuePairs) {
				if (builder == null) {
					builder = ion.f(nameValuePair.getName(),
							nameValuePair.getValue());
				} else {
					builder.f(nameValuePair.getName(), nameValuePair.getValue());
				}
			}
			builder.a(type).j().a(callback);
		}
	}

	public static boolean isNetworkAvailable(Context mContext, boolean needTips) {
		ConnectivityManager conMgr = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conMgr.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			if (needTips) {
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
