/*
 * A started service that only logs when it starts and when it is destroyed. START_NOT_STICKY means
 * the system does not restart it after killing it.
 */
package org.belrito.iris.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belrito.android.logging.AppLog;

/**
 * The chat head that stands for the app while it is in the background. It runs from the moment
 * the app goes to the background until the app is back in front.
 */
public class IMHeadService extends Service {

    private static final String TAG = "IMHeadService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.debug(TAG, "Chat head shown");
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        AppLog.debug(TAG, "Chat head removed");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service is driven only by start and stop
        // requests.
        return null;
    }
}
