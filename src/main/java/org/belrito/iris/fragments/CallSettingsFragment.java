package org.belrito.iris.fragments;

import com.pconnect.connect.android.R;

/**
 * The call settings screen.
 */
public class CallSettingsFragment extends StateAwareFragment {

    public static final String TAG = "CallSettingsFragment";

    public CallSettingsFragment() {
        super(R.string.call_settings);
    }
}
