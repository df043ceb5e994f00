/*
 * A screen made only of its title, which StateAwareFragment shows as the view and also in the
 * toolbar when the screen is in the content frame.
 */
package org.belrito.iris.fragments;

import com.pconnect.connect.android.R;

/**
 * The settings screen.
 */
public class SettingsFragment extends StateAwareFragment {

    public static final String TAG = "SettingsFragment";

    public SettingsFragment() {
        super(R.string.screens_title_settings);
    }
}
