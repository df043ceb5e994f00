/*
 * Declares the optional availability screen, giving StateAwareFragment its title resource.
 */
package org.belrito.iris.fragments;

import com.pconnect.connect.android.R;

/**
 * The optional availability screen.
 */
public class OptionalScreenFragment extends StateAwareFragment {

    public static final String TAG = "OptionalScreenFragment";

    public OptionalScreenFragment() {
        super(R.string.screens_title_optional_screen);
    }
}
