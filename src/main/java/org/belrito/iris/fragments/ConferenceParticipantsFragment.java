/*
 * Adds a participants list to the call screen built by CallFragmentBase: addContent fills it from
 * the "participantlist" argument, and each onCallChanged rebuilds it from the call's remote
 * contact list.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.xsilibrary.conference.ConferenceParticipant;
import com.pconnect.connect.android.R;

import org.belrito.iris.ui.dialogs.CallFragmentBase;

import java.util.List;

/**
 * The call screen with the parties of the call listed; the "participantlist" argument gives them
 * until the call next changes.
 */
public class ConferenceParticipantsFragment extends CallFragmentBase {

    public static final String TAG = "ConferenceParticipantsFragment";

    /**
     * Created in addContent, before either list source is shown.
     */
    private LinearLayout participantsView;

    @Override
    protected void addContent(LinearLayout root) {
        TextView title = new TextView(root.getContext());
        title.setText(R.string.calls_participants);
        root.addView(title);
        participantsView = new LinearLayout(root.getContext());
        participantsView.setOrientation(LinearLayout.VERTICAL);
        root.addView(participantsView);
        Bundle args = getArguments();
        // A missing or non-list value leaves the list empty until the call changes.
        if (args != null && args.getSerializable("participantlist") instanceof List) {
            showParticipants((List<?>) args.getSerializable("participantlist"));
        }
    }

    @Override
    protected void onCallChanged(Call call) {
        showParticipants(call.getRemoteContactInfosList());
    }

    /** Back leaves the screen; the call goes on. */
    public void handleBackPressed() {
        getParentFragmentManager().popBackStack();
    }

    private void showParticipants(List<?> participants) {
        // Cleared first so each rebuild replaces the rows instead of adding to them.
        participantsView.removeAllViews();
        for (Object item : participants) {
            // Every item must be a ConferenceParticipant, or the cast throws.
            ConferenceParticipant participant = (ConferenceParticipant) item;
            TextView row = new TextView(participantsView.getContext());
            // An empty display name falls back to the number.
            row.setText(TextUtils.isEmpty(participant.getDisplayName()) ? participant.getNumber()
                    : participant.getDisplayName());
            participantsView.addView(row);
        }
    }
}
