/*
 * Shows the meeting screen; only its title string is set here, the rest is inherited from
 * StateAwareFragment.
 */
package org.belrito.iris.fragments;

import com.pconnect.connect.android.R;

/**
 * The meeting screen.
 */
public class CheckedFragment extends StateAwareFragment {

    public static final String TAG = "CheckedFragment";

    public CheckedFragment() {
        super(R.string.screens_title_meeting);
    }
}
