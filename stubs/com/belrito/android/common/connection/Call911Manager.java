/*
 * Stand-in for the calling library's com.belrito.android.common.connection.Call911Manager (the
 * library cannot be had). Emergency calls cannot go over VoIP here; the check warns when VoIP is the
 * outgoing call option and the device has no telephony of its own to place them.
 */
package com.belrito.android.common.connection;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.logging.AppLog;

public class Call911Manager {

    private static final String TAG = "Call911Manager";

    public static void checkEmergencyCalling(Activity activity) {
        boolean telephony = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        if (!telephony && CallSettings.getInstance().getOutgoingCallOption() == 3) {
            AppLog.w(TAG, "Emergency calls cannot be placed from this device");
        }
    }
}
