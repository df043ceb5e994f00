/*
 * Shows the call forward ring screen; only its title string is set here, and the view and
 * behaviour come from StateAwareFragment.
 */
package org.belrito.iris.fragments;

import com.pconnect.connect.android.R;

/**
 * The call forward ring screen; opened with the "call_fwd_id" argument.
 */
public class CallForwardRingFragment extends StateAwareFragment {

    public static final String TAG = "CallForwardRingFragment";

    public CallForwardRingFragment() {
        super(R.string.screens_title_call_forward_ring);
    }
}
