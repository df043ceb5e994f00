/*
 * Declares the add-location screen: a StateAwareFragment that only hands its title string to the
 * base and exposes a TAG name.
 */
package org.belrito.iris.fragments;

import com.pconnect.connect.android.R;

/**
 * Screen that adds an Anywhere location; opened with the "telephonenumber" argument.
 */
public class AddLocationFragment extends StateAwareFragment {

    public static final String TAG = "AddLocationFragment";

    public AddLocationFragment() {
        super(R.string.screens_title_add_location);
    }
}
