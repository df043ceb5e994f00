package org.belrito.iris.fragments;

import com.pconnect.connect.android.R;

/**
 * Dialog that asks for the user's phone number.
 */
public class PhoneNumberFragment extends BaseDialogFragment {

    public static final String TAG = "PhoneNumberFragment";

    public PhoneNumberFragment() {
        super(R.string.screens_title_phone_number);
    }
}
