package org.belrito.iris.fragments;

import com.pconnect.connect.android.R;

/**
 * The call from screen.
 */
public class CallFromFragment extends StateAwareFragment {

    public static final String TAG = "CallFromFragment";

    public CallFromFragment() {
        super(R.string.screens_title_call_from);
    }
}
