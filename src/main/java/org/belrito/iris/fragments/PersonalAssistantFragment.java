/*
 * Shows only its title: the base class builds the title view and, when opened into the content
 * frame, puts the same title in the toolbar.
 */
package org.belrito.iris.fragments;

import com.pconnect.connect.android.R;

/**
 * The personal assistant screen.
 */
public class PersonalAssistantFragment extends StateAwareFragment {

    public static final String TAG = "PersonalAssistantFragment";

    public PersonalAssistantFragment() {
        super(R.string.screens_title_personal_assistant);
    }
}
