/*
 * Builds a simple list dialog of everyone who has written in one group chat room. participantNames
 * scans every stored message and keeps the group chat messages whose room matches "roomId". It
 * collects distinct participant ids and turns each into a contact name, or keeps the id when no
 * name is found. onDismiss passes the dismissal on to the listener set with setOnDismissListener.
 */
package org.belrito.iris.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.pconnect.connect.android.R;

import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.managers.CallStateManager;
import org.belrito.iris.managers.ContactConverter;
import org.belrito.iris.managers.MessageStore;
import org.belrito.iris.util.AppUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the participants of the group chat room given as "roomId": everyone who wrote in the
 * room, by contact name when known. "toolbartitle" replaces the default title.
 */
public class ParticipantsFragment extends DialogFragment {

    public static final String TAG = "ParticipantsFragment";

    /**
     * A plain field, so a dialog recreated by the system has no listener.
     */
    private DialogInterface.OnDismissListener dismissListener;

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        // A missing "roomId" gives an empty list, so the dialog shows only its title.
        String roomId = args != null ? args.getString("roomId") : null;
        String title = args != null ? args.getString("toolbartitle") : null;
        List<String> names = participantNames(roomId);
        return new AlertDialog.Builder(requireActivity())
                .setTitle(TextUtils.isEmpty(title) ? getString(R.string.view_participants) : title)
                .setItems(names.toArray(new String[0]), null)
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // The superclass runs first, then the listener sees the same dialog.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    private static List<String> participantNames(String roomId) {
        // A message belongs to the room the same way a conversation does in ChatFragment: the
        // room of the other party, or the window id when no room is known.
        Set<String> ids = new LinkedHashSet<>();
        if (!TextUtils.isEmpty(roomId)) {
            for (MessageBean message : MessageStore.getInstance().getMessages()) {
                // Only messages typed "groupchat", in any letter case, count.
                if (!"groupchat".equalsIgnoreCase(message.getType())) {
                    continue;
                }
                boolean mine = AppUtils.isSentByMe(message);
                // The room comes from the other party. When no room is known, the window id is
                // compared instead, so with roomId "r7" a message in window "r7" that has no known
                // room still counts.
                String room = CallStateManager.getInstance().getRoomId(null, mine ? message.getTo() : message.getFrom());
                if (!roomId.equalsIgnoreCase(room != null ? room : message.getWindowId())) {
                    continue;
                }
                // My own messages count as me, through ApiClient's user id. Other messages count
                // as their participant field, or as the sender when that field is empty.
                String participant = mine ? ApiClient.getInstance().getUserId()
                        : (TextUtils.isEmpty(message.getParticipant()) ? message.getFrom() : message.getParticipant());
                if (!TextUtils.isEmpty(participant)) {
                    ids.add(participant);
                }
            }
        }
        List<String> names = new ArrayList<>();
        for (String id : ids) {
            // Looked up by address first, then by user id. With no contact or an empty name, the
            // id itself is listed.
            ContactRecord contact = ContactConverter.getInstance().getContact(id);
            if (contact == null) {
                contact = ContactConverter.getInstance().getContactByUserId(id);
            }
            String name = contact != null ? AppUtils.getDisplayName(contact) : null;
            names.add(!TextUtils.isEmpty(name) ? name : id);
        }
        return names;
    }
}
