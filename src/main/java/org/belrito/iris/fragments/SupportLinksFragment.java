package org.belrito.iris.fragments;

import com.pconnect.connect.android.R;

/**
 * The list of support links.
 */
public class SupportLinksFragment extends StateAwareFragment {

    public static final String TAG = "SupportLinksFragment";

    public SupportLinksFragment() {
        super(R.string.support_links);
    }
}
