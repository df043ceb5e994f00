/*
 * Declares the favorites screen, giving StateAwareFragment its title resource.
 */
package org.belrito.iris.fragments;

import com.pconnect.connect.android.R;

/**
 * The favorites screen.
 */
public class FavoritesFragment extends StateAwareFragment {

    public static final String TAG = "FavoritesFragment";

    public FavoritesFragment() {
        super(R.string.screens_title_favorites);
    }
}
