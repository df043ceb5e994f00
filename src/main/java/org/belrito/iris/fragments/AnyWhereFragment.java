/*
 * Declares the Anywhere screen. It passes its title resource to the base and overrides getTitle to
 * return Branding's localized text for the same resource; requireContext throws if the fragment is
 * not attached.
 */
package org.belrito.iris.fragments;

import com.pconnect.connect.android.R;

import org.belrito.iris.util.Branding;

/**
 * The BroadWorks Anywhere screen; its title follows the branding server's text override.
 */
public class AnyWhereFragment extends StateAwareFragment {

    public static final String TAG = "AnyWhereFragment";

    public AnyWhereFragment() {
        super(R.string.broadworks_anywhere);
    }

    @Override
    protected CharSequence getTitle() {
        return Branding.getLocalizedString(requireContext(), R.string.broadworks_anywhere);
    }
}
