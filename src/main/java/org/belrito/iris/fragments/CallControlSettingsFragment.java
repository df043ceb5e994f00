package org.belrito.iris.fragments;

import com.belrito.android.logging.AppLog;
import com.pconnect.connect.android.R;

/**
 * The call control settings screen; opened with the caller's arguments.
 */
public class CallControlSettingsFragment extends StateAwareFragment {

    public static final String TAG = "CallControlSettingsFragment";

    public CallControlSettingsFragment() {
        super(R.string.screens_title_call_control_settings);
    }

    public void refreshData() {
        AppLog.debug(TAG, "Refreshing call control settings");
    }
}
