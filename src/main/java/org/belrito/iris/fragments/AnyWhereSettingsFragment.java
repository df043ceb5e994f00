/*
 * Declares the Anywhere settings screen, passing only its title resource to StateAwareFragment.
 */
package org.belrito.iris.fragments;

import com.pconnect.connect.android.R;

/**
 * The BroadWorks Anywhere settings screen.
 */
public class AnyWhereSettingsFragment extends StateAwareFragment {

    public static final String TAG = "AnyWhereSettingsFragment";

    public AnyWhereSettingsFragment() {
        super(R.string.screens_title_anywhere_settings);
    }
}
