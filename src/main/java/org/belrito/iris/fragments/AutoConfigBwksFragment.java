/*
 * Declares the BroadWorks number dialog: a BaseDialogFragment that hands only its title resource
 * to the base.
 */
package org.belrito.iris.fragments;

import com.pconnect.connect.android.R;

/**
 * Dialog that configures the BroadWorks number; opened with the "onLogin" argument.
 */
public class AutoConfigBwksFragment extends BaseDialogFragment {

    public static final String TAG = "AutoConfigBwksFragment";

    public AutoConfigBwksFragment() {
        super(R.string.screens_title_auto_config_bwks);
    }
}
