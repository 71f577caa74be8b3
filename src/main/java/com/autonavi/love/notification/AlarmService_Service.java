/*
 * Runs one message-polling round each time the service is created: onCreate stores the
 * notification manager and then sends a single asynchronous request. The response callback posts a
 * notification only when the server reports success and returns non-empty push text. Tapping the
 * notification opens MainActivity. Every completed request, failed or not, ends with stopSelf, so
 * a service instance polls once and does not repeat.
 */
package com.autonavi.love.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.autonavi.love.MainActivity;
import com.autonavi.love.R;
import com.autonavi.love.net.HttpHelper;
import com.autonavi.love.util.DebugLog;
import com.autonavi.server.aos.request.NoticeLunxunRequest;
import com.autonavi.server.aos.responsor.MessagePollingResponsor;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

public class AlarmService_Service extends Service {

	/**
	 * Set in onCreate before polling starts, so it is ready by the time the response callback
	 * posts a notification.
	 */
	NotificationManager notificationManager;

	/**
	 * Returned for every bind; onTransact only delegates to Binder, so it adds no behaviour of its
	 * own.
	 */
	private final IBinder binder = new Binder() {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		}
	};

	@Override
	public void onCreate() {
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// No timer or loop is set up here, so this request is the only one this service instance
		// sends.
		startPolling();
	}

	@Override
	public void onDestroy() {
		DebugLog.debug("alarm service finished");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private void startPolling() {
		DebugLog.debug("alarm service started");
		NoticeLunxunRequest request = new NoticeLunxunRequest(
				getApplicationContext());
		TypeToken<MessagePollingResponsor> typeToken = new TypeToken<MessagePollingResponsor>() {
		};
		FutureCallback callback = new FutureCallback<MessagePollingResponsor>() {
			@Override
			public void onCompleted(Exception e, MessagePollingResponsor result) {
				handleResponse(e, result);
			}

			public void handleResponse(Exception e,
					MessagePollingResponsor result) {
				DebugLog.debug("alarm service onCompleted");
				// On a network or parse failure the exception is printed, no notification appears
				// and the service stops.
				if (e != null) {
					e.printStackTrace();
					stopSelf();
				} else {
					// A null result, or result false, also skips the notification, but control
					// still reaches the stopSelf below.
					if (result != null && result.result) {
						final String push_words = result.push_words;
						if (!TextUtils.isEmpty(push_words)) {
							final Intent intent = new Intent(
									AlarmService_Service.this,
									MainActivity.class);
							// FLAG_IMMUTABLE keeps any receiver of this PendingIntent from
							// changing the MainActivity intent.
							final PendingIntent pendingIntent = PendingIntent
									.getActivity(AlarmService_Service.this, 0,
											intent, PendingIntent.FLAG_IMMUTABLE);
							Notification n = new NotificationCompat.Builder(
									getApplicationContext())
									.setContentTitle(
											getString(R.string.app_name))
									.setContentText(push_words)
									.setDefaults(Notification.DEFAULT_SOUND)
									.setSmallIcon(R.drawable.ic_launcher)
									.setWhen(System.currentTimeMillis())
									.setAutoCancel(true)
									.setContentIntent(pendingIntent).build();
							// The id is fixed at 0, so a later poll's notification replaces one
							// from an earlier poll that is still showing.
							notificationManager.notify(0, n);

						}
					}
					// Reached on every non-exception response, empty or not, so each poll ends the
					// service.
					stopSelf();
				}
			}
		};
		// The call is asynchronous: onCreate returns at once and the service stays alive until the
		// callback calls stopSelf.
		HttpHelper.get(getApplicationContext(), request.buildUrl(), typeToken,
				callback);
	}
}
