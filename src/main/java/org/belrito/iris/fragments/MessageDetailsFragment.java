/*
 * Gives the conversation screen its identifying TAG and reads the message it was opened with from
 * the "message" argument.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import org.belrito.iris.datamodel.db.MessageBean;

/**
 * The detail side of messaging: the screen showing one conversation, opened with the
 * conversation's message under "message". ChatHostFragment is this screen, so it is found under
 * this TAG.
 */
public class MessageDetailsFragment extends Fragment {

    public static final String TAG = "MessageDetailsFragment";

    public MessageBean getCurrentMessage() {
        Bundle args = getArguments();
        // Null when there are no arguments or no "message" entry.
        return args != null ? (MessageBean) args.getSerializable("message") : null;
    }
}
