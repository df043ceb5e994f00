/*
 * Declares the contact groups screen, giving StateAwareFragment its title resource.
 */
package org.belrito.iris.fragments;

import com.pconnect.connect.android.R;

/**
 * The contact groups screen.
 */
public class GroupsFragment extends StateAwareFragment {

    public static final String TAG = "GroupsFragment";

    public GroupsFragment() {
        super(R.string.screens_title_groups);
    }
}
