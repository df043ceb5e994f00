package org.belrito.iris.fragments;

import com.pconnect.connect.android.R;

/**
 * The BroadWorks Anywhere screen.
 */
public class AnyWhereFragment extends StateAwareFragment {

    public static final String TAG = "AnyWhereFragment";

    public AnyWhereFragment() {
        super(R.string.screens_title_anywhere);
    }
}
