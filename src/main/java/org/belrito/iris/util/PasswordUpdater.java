/*
 * Sends users to sign-in through the shared LoginLauncher, and to the password update screen only
 * when the given activity is the home screen; also holds a process-wide flag shared by every
 * caller.
 */
package org.belrito.iris.util;

import android.app.Activity;

import com.belrito.android.common.navigation.LoginLauncher;

import org.belrito.iris.activity.HomeScreenActivity;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sign-in and password update screens.
 */
public class PasswordUpdater {

    /**
     * Claimed by the first home screen of the process that tries the fast login.
     */
    public static final AtomicBoolean fastLoginStarted = new AtomicBoolean(false);

    public static void launchLogin(Activity activity) {
        LoginLauncher.getInstance().launchLogin(activity);
    }

    /**
     * Opens the update password screen on the home screen; may be called from any thread.
     */
    public static void launchUpdate(Activity activity) {
        // Any other activity is silently ignored, so the caller gets no update screen.
        if (activity instanceof HomeScreenActivity) {
            activity.runOnUiThread(((HomeScreenActivity) activity)::showUpdatePasswordFragment);
        }
    }
}
