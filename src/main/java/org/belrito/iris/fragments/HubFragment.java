/*
 * Declares the hub screen, giving StateAwareFragment its title resource.
 */
package org.belrito.iris.fragments;

import com.pconnect.connect.android.R;

/**
 * The hub screen.
 */
public class HubFragment extends StateAwareFragment {

    public static final String TAG = "HubFragment";

    public HubFragment() {
        super(R.string.screens_title_hub);
    }
}
