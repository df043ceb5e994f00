package org.belrito.iris.fragments;

import com.pconnect.connect.android.R;

/**
 * The preferences screen.
 */
public class PreferencesFragment extends StateAwareFragment {

    public static final String TAG = "PreferencesFragment";

    public PreferencesFragment() {
        super(R.string.screens_title_preferences);
    }
}
