/*
 * Shows one call forwarding service's settings screen; its title string is set here, and the rest
 * comes from StateAwareFragment.
 */
package org.belrito.iris.fragments;

import com.pconnect.connect.android.R;

/**
 * The settings of one call forwarding service; opened with the "call_fwd_id" argument.
 */
public class CallForwardSettingsFragment extends StateAwareFragment {

    public static final String TAG = "CallForwardSettingsFragment";

    public CallForwardSettingsFragment() {
        super(R.string.screens_title_call_forward_settings);
    }
}
