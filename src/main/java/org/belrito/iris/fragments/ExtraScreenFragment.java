package org.belrito.iris.fragments;

import com.pconnect.connect.android.R;

/**
 * The extra screen.
 */
public class ExtraScreenFragment extends StateAwareFragment {

    public static final String TAG = "ExtraScreenFragment";

    public ExtraScreenFragment() {
        super(R.string.screens_title_extra_screen);
    }
}
