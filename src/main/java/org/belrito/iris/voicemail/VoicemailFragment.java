/*
 * Declares the voicemail screen as a RefreshableFragment that only passes its title string
 * resource to the parent constructor.
 */
package org.belrito.iris.voicemail;

import com.pconnect.connect.android.R;

import org.belrito.iris.ui.RefreshableFragment;

/**
 * The voicemail screen. It uses the TAG of RefreshableFragment, so a refresh of the refreshable
 * screen reaches it.
 */
public class VoicemailFragment extends RefreshableFragment {

    public VoicemailFragment() {
        super(R.string.screens_title_voicemail);
    }
}
