package com.ixnoria.sdk.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keep-alive service: while it runs, CoreEngine does not restart it; on each start it restores
 * the engine's saved on state.
 */
public class ALPersistentService extends Service {

    private static volatile boolean running = false;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CoreEngine.getInstance(getApplicationContext()).isOnOrExternal();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
