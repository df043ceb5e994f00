/*
 * Shows the call forwarding screen; everything but the title, fixed here as a string resource,
 * comes from StateAwareFragment.
 */
package org.belrito.iris.fragments;

import com.pconnect.connect.android.R;

/**
 * The call forwarding screen; opened with the "call_fwd_id" argument.
 */
public class CallForwardFragment extends StateAwareFragment {

    public static final String TAG = "CallForwardFragment";

    public CallForwardFragment() {
        super(R.string.screens_title_call_forward);
    }
}
