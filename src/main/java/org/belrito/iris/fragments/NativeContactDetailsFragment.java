/*
 * Declares the device address book's contact details screen, giving StateAwareFragment the
 * contact-details title resource.
 */
package org.belrito.iris.fragments;

import com.pconnect.connect.android.R;

/**
 * The details of a contact from the device address book.
 */
public class NativeContactDetailsFragment extends StateAwareFragment {

    public static final String TAG = "NativeContactDetailsFragment";

    public NativeContactDetailsFragment() {
        super(R.string.screens_title_contact_details);
    }
}
