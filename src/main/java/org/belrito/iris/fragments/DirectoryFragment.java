/*
 * Declares the directory screen, giving StateAwareFragment its title resource.
 */
package org.belrito.iris.fragments;

import com.pconnect.connect.android.R;

/**
 * The directory screen.
 */
public class DirectoryFragment extends StateAwareFragment {

    public static final String TAG = "DirectoryFragment";

    public DirectoryFragment() {
        super(R.string.screens_title_directory);
    }
}
