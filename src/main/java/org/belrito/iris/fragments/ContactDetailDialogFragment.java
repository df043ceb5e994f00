/*
 * Declares the contact-details dialog. Its only code hands the contact-details title resource to
 * BaseDialogFragment's constructor, and TAG names it.
 */
package org.belrito.iris.fragments;

import com.pconnect.connect.android.R;

/**
 * The details of a contact shown as a dialog.
 */
public class ContactDetailDialogFragment extends BaseDialogFragment {

    public static final String TAG = "ContactDetailDialogFragment";

    public ContactDetailDialogFragment() {
        super(R.string.screens_title_contact_details);
    }
}
