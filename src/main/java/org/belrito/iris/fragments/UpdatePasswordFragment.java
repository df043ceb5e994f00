/*
 * A dialog with no views or actions of its own; it only passes its title string to
 * BaseDialogFragment.
 */
package org.belrito.iris.fragments;

import com.pconnect.connect.android.R;

/**
 * The update password dialog.
 */
public class UpdatePasswordFragment extends BaseDialogFragment {

    public static final String TAG = "UpdatePasswordFragment";

    public UpdatePasswordFragment() {
        super(R.string.screens_title_update_password);
    }
}
