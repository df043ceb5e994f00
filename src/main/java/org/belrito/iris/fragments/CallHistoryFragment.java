/*
 * Shows the call history screen; only the title string is set here, the rest is inherited from
 * StateAwareFragment.
 */
package org.belrito.iris.fragments;

import com.pconnect.connect.android.R;

/**
 * The call history screen.
 */
public class CallHistoryFragment extends StateAwareFragment {

    public static final String TAG = "CallHistoryFragment";

    public CallHistoryFragment() {
        super(R.string.screens_title_call_history);
    }
}
