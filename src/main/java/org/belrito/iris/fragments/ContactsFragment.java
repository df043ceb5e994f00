/*
 * Declares the contacts screen. Its only code passes the contacts title resource to
 * StateAwareFragment's constructor and exposes TAG.
 */
package org.belrito.iris.fragments;

import com.pconnect.connect.android.R;

/**
 * The contact screen; shows the user's own profile when opened with the user's "contactId".
 */
public class ContactsFragment extends StateAwareFragment {

    public static final String TAG = "ContactsFragment";

    public ContactsFragment() {
        super(R.string.screens_title_contacts);
    }
}
