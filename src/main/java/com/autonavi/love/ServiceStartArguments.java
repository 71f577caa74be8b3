/*
 * Runs engine start and stop commands on a background HandlerThread. onStartCommand turns the
 * intent's "what" extra into a message that carries the startId. The handler calls startEngine for
 * 0 and stopEngine for any other value, waits ten seconds, then calls stopSelf with that startId.
 * onDestroy quits the looper that onCreate set up.
 */
package com.autonavi.love;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

public class ServiceStartArguments extends Service {
	private volatile Looper looper;
	private volatile ServiceHandler handler;

	@Override
	public void onCreate() {
		HandlerThread thread = new HandlerThread("ServiceStartArguments",
				Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		looper = thread.getLooper();
		handler = new ServiceHandler(looper);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// a sticky restart delivers no intent
		int what = intent != null ? intent.getIntExtra("what", -1) : -1;
		if (what != -1) {
			handler.sendMessage(handler.obtainMessage(what, startId, 0));
		}

		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		looper.quit();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				if (msg.what == 0) {
					com.ixnoria.sdk.core.EngineFacade.getExistingInstance().startEngine();
				} else {
					com.ixnoria.sdk.core.EngineFacade.getExistingInstance().stopEngine();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			long endTime = System.currentTimeMillis() + 10 * 1000;
			// The loop is needed because wait can return early; each pass waits only for the time
			// left, so queued commands run at least ten seconds apart.
			while (System.currentTimeMillis() < endTime) {
				synchronized (this) {
					try {
						wait(endTime - System.currentTimeMillis());
					} catch (Exception e) {
					}
				}
			}
			// stopSelf(startId) stops the service only when no newer start request has arrived.
			stopSelf(msg.arg1);
		}
	}
}
