/*
 * Defers one task until the user's BroadWorks number is saved in preferences. ensureReady runs the
 * task on the caller's thread or parks it, and update posts the parked task to the main thread
 * once the number appears.
 */
package org.belrito.iris.managers;

import android.app.Activity;
import android.text.TextUtils;

import com.belrito.android.logging.AppLog;

import org.belrito.iris.util.AppPreferences;

/**
 * The user's own number registered with BroadWorks. Work that needs it (the emergency location
 * is recorded against it) waits until the number is known.
 */
public class BworksNumberHelper {

    private static final String TAG = "BworksNumberHelper";

    private static Runnable pendingTask;

    /** Runs the task now when the number is known, else once update() reports it. */
    public static synchronized void ensureReady(Activity activity, Runnable task) {
        if (!TextUtils.isEmpty(AppPreferences.getPhoneNumber(null))) {
            task.run();
        } else {
            AppLog.debug(TAG, "Waiting for the BroadWorks number");
            // Only one task is kept; a second wait replaces the first, which then never runs.
            pendingTask = task;
        }
    }

    /** The number has been registered: the waiting task runs on the main thread. */
    public static synchronized void update(Activity activity) {
        if (pendingTask != null && !TextUtils.isEmpty(AppPreferences.getPhoneNumber(null))) {
            activity.runOnUiThread(pendingTask);
            pendingTask = null;
        }
    }
}
