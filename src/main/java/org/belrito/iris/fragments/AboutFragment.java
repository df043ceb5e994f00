package org.belrito.iris.fragments;

import com.pconnect.connect.android.R;

/**
 * The about dialog.
 */
public class AboutFragment extends BaseDialogFragment {

    public static final String TAG = "AboutFragment";

    public AboutFragment() {
        super(R.string.screens_title_about);
    }
}
