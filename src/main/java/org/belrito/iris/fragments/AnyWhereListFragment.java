/*
 * Declares the Anywhere location list screen, passing only its title resource to
 * StateAwareFragment.
 */
package org.belrito.iris.fragments;

import com.pconnect.connect.android.R;

/**
 * The list of BroadWorks Anywhere locations.
 */
public class AnyWhereListFragment extends StateAwareFragment {

    public static final String TAG = "AnyWhereListFragment";

    public AnyWhereListFragment() {
        super(R.string.screens_title_anywhere_list);
    }
}
