/*
 * Declares the dialing service screen. Its only code passes that title resource to
 * StateAwareFragment's constructor.
 */
package org.belrito.iris.fragments;

import com.pconnect.connect.android.R;

/**
 * The dialing service screen.
 */
public class DialingServiceFragment extends StateAwareFragment {

    public static final String TAG = "DialingServiceFragment";

    public DialingServiceFragment() {
        super(R.string.screens_title_dialing_service);
    }
}
