/*
 * Declares the contact profile screen. Its only code passes the profile title resource to
 * StateAwareFragment's constructor and exposes TAG.
 */
package org.belrito.iris.fragments;

import com.pconnect.connect.android.R;

/**
 * The profile of a contact; opened with the contact in its arguments.
 */
public class ContactProfileFragment extends StateAwareFragment {

    public static final String TAG = "ContactProfileFragment";

    public ContactProfileFragment() {
        super(R.string.screens_title_contact_profile);
    }
}
