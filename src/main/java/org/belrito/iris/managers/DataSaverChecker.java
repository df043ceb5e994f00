/*
 * Shows a long toast when the active network is metered and the system reports background data
 * restricted for this app; in every other case it does nothing.
 */
package org.belrito.iris.managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.Toast;

import com.pconnect.connect.android.R;

/**
 * Warns the user when Data Saver restricts this app's background data, which holds back messages
 * and calls while the app is not in front.
 */
public class DataSaverChecker {

    public static void check(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The status must equal ENABLED exactly, so an app exempted from Data Saver (the
        // whitelisted status) or an unmetered network gives no warning.
        if (cm != null && cm.isActiveNetworkMetered()
                && cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
            Toast.makeText(context, context.getString(R.string.core_data_saver_enabled), Toast.LENGTH_LONG).show();
        }
    }
}
