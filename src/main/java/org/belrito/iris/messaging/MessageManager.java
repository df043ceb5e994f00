/*
 * Gives the app one entry point to messaging data. Message lookups go through MessageStore and
 * room history through DatabaseHelper. Presence listeners are passed on to PresenceManager and
 * also recorded here, which lets logout unregister every listener this class added. The
 * notification screen is a DialogFragment that reads its filter from its arguments and lists
 * NotificationStore's entries each time the dialog is built.
 */
package org.belrito.iris.messaging;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.belrito.android.common.data.MessageRef;
import com.cisco.uc.PresenceManager;
import com.pconnect.connect.android.R;

import org.belrito.iris.database.DatabaseHelper;
import org.belrito.iris.datamodel.NotificationItem;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.managers.MessageStore;
import org.belrito.iris.managers.NotificationStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Messaging services over the message store: message references, room messages, presence
 * listeners and the notification list screen.
 */
public class MessageManager {

    private static final MessageManager instance = new MessageManager();

    /**
     * A copy-on-write list, so logout can iterate while other threads add or remove listeners
     * without a ConcurrentModificationException. It mirrors what was registered with
     * PresenceManager through this class.
     */
    private final CopyOnWriteArrayList<PresenceManager.PresenceNotification> presenceListeners =
            new CopyOnWriteArrayList<>();

    private MessageManager() {
    }

    public static MessageManager getInstance() {
        return instance;
    }

    /** A reference to the stored message with this id, or null. */
    public MessageRef findMessage(String msgId) {
        MessageBean message = MessageStore.getInstance().getMessage(msgId);
        // The reference carries only the message id and window id. toMessageBean reloads the full
        // message by id.
        return message == null ? null : new MessageRef(message.getMsgId(), message.getWindowId());
    }

    /** The stored message a reference stands for, or null. */
    public MessageBean toMessageBean(MessageRef ref) {
        // The lookup uses the id alone, so a reference whose message has since left the store
        // gives null.
        return MessageStore.getInstance().getMessage(ref.getMsgId());
    }

    /**
     * The newest stored messages of a room, at most limit of them. The session id names the
     * room session; stored messages are found by the room id alone.
     */
    public ArrayList<MessageBean> getRoomMessages(String roomId, String sessionId, int limit) {
        return DatabaseHelper.getInstance().getRoomMessages(roomId, limit);
    }

    /** Registers a listener with the presence manager, which hands it every presence change. */
    public void addPresenceListener(PresenceManager.PresenceNotification listener) {
        // addIfAbsent keeps the record free of duplicates, so logout unregisters each listener
        // once. PresenceManager is still called on every add, and it decides how to treat a
        // repeat.
        presenceListeners.addIfAbsent(listener);
        PresenceManager.getInstance().addNotification(listener);
    }

    public void removePresenceListener(PresenceManager.PresenceNotification listener) {
        // Removing the listener from the record as well means logout will not unregister it a
        // second time.
        presenceListeners.remove(listener);
        PresenceManager.getInstance().removeNotification(listener);
    }

    /** Ends the messaging session: the presence listeners added here are removed. */
    public void logout() {
        // Only listeners that went through addPresenceListener are unregistered. Listeners
        // registered directly with PresenceManager stay registered.
        for (PresenceManager.PresenceNotification listener : presenceListeners) {
            PresenceManager.getInstance().removeNotification(listener);
        }
        // Emptying the record after unregistering makes a second logout do nothing.
        presenceListeners.clear();
    }

    /**
     * Shows the stored notifications whose text contains the filter; an empty filter shows all.
     */
    public void showScfNotifications(String filter, FragmentManager fragmentManager) {
        // The filter travels in the fragment's arguments, so it survives the dialog being
        // recreated after a configuration change.
        ScfNotificationsDialog dialog = new ScfNotificationsDialog();
        Bundle args = new Bundle();
        args.putString("filter", filter);
        dialog.setArguments(args);
        // The tag lets the fragment manager find this dialog by name.
        dialog.show(fragmentManager, ScfNotificationsDialog.TAG);
    }

    /**
     * Public, static and with a default constructor, so the framework can recreate it from its
     * class after a configuration or process change.
     */
    public static class ScfNotificationsDialog extends DialogFragment {
        static final String TAG = "ScfNotificationsDialog";

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The list is built each time the dialog is created. It shows the notifications
            // present at that moment and does not update while open.
            String filter = requireArguments().getString("filter");
            List<CharSequence> lines = new ArrayList<>();
            for (NotificationItem item : NotificationStore.getInstance().getNotifications()) {
                // String.valueOf turns a null message into the text "null", so such an entry is
                // still matched and listed.
                String text = String.valueOf(item.getMessage());
                // Example: the filter "call" keeps "Missed call" and drops "Voicemail". The match
                // is case-sensitive, so "Call waiting" is dropped too.
                if (TextUtils.isEmpty(filter) || text.contains(filter)) {
                    lines.add(text);
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.data_notifications)
                    .setPositiveButton(android.R.string.ok, null);
            // An empty result shows a message instead of an empty list. setItems with a null
            // listener makes the lines display-only.
            if (lines.isEmpty()) {
                builder.setMessage(R.string.data_no_notifications);
            } else {
                builder.setItems(lines.toArray(new CharSequence[0]), null);
            }
            return builder.create();
        }
    }
}
