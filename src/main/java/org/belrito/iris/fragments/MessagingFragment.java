/*
 * Keeps two lists of conversation heads: conversations, reloaded whole from MessageStore, and
 * shown, the filtered subset the adapter draws. Every change to the data or the search query goes
 * through applyFilter, which rebuilds shown and redraws. The store observer is registered from
 * onStart to onStop, and onStart also reloads to catch changes missed in between. Selection is two
 * pieces of state, selectedWindowId and conversationOpened, and a row is highlighted only while
 * both agree.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pconnect.connect.android.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.managers.ContactConverter;
import org.belrito.iris.managers.MessageStore;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.Branding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The list of conversations: one row per conversation window, newest first, showing the other
 * party, the last message and the unread count. A tap opens the conversation. The list follows
 * MessageStore changes while the screen is started.
 */
public class MessagingFragment extends Fragment {

    public static final String TAG = "MessagingFragment";

    private final List<MessageBean> conversations = new ArrayList<>();
    /**
     * List positions index into this list, not into conversations.
     */
    private final List<MessageBean> shown = new ArrayList<>();
    private ConversationAdapter adapter;
    /**
     * Null or empty means every conversation is shown.
     */
    private String searchQuery;
    private String selectedWindowId;
    /**
     * Set from outside when the conversation is shown beside the list. While it is false, no row
     * is highlighted.
     */
    private boolean conversationOpened;

    /**
     * A main-looper handler makes onChange run on the main thread, where the lists and the adapter
     * are used.
     */
    private final ContentObserver storeObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            refreshMessages();
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        ListView listView = new ListView(requireContext());
        listView.setBackgroundColor(Branding.resolveColor(requireContext(), R.color.ContentBackground));
        adapter = new ConversationAdapter();
        listView.setAdapter(adapter);
        // The position maps into shown, so a filtered list opens the row actually tapped.
        listView.setOnItemClickListener((parent, view, position, id) -> openConversation(shown.get(position)));
        return listView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered under TAG; removeObserver in onStop drops it by the same key.
        MessageStore.getInstance().addObserver(TAG, storeObserver);
        refreshMessages();
    }

    @Override
    public void onStop() {
        super.onStop();
        MessageStore.getInstance().removeObserver(TAG);
    }

    /**
     * Reloads the conversations from MessageStore.
     */
    public void refreshMessages() {
        // Works before the view exists too: the lists are filled, and the redraw is skipped until
        // there is an adapter.
        conversations.clear();
        conversations.addAll(MessageStore.getInstance().getConversations());
        applyFilter();
    }

    /**
     * Shows only the conversations whose name or any message contains the text; empty shows all.
     */
    public void setSearchQuery(String query) {
        searchQuery = query;
        applyFilter();
    }

    public void updateReadState(String windowId, int state) {
        // The unread count is read from MessageStore when the rows are drawn.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void removeConversation(String windowId) {
        // Both lists are trimmed, so the drawn rows change at once without a reload. Window ids
        // compare case-insensitively, so "W1" also removes "w1".
        removeWindow(conversations, windowId);
        removeWindow(shown, windowId);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Clears the selected conversation; with refresh the list is reloaded as well.
     */
    public void resetSelection(boolean refresh) {
        selectedWindowId = null;
        if (refresh) {
            refreshMessages();
        } else if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setConversationOpened(boolean opened) {
        conversationOpened = opened;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void onDetailClosed(boolean refresh) {
        // Closing the detail turns off both halves of the selection, so no old highlight remains.
        conversationOpened = false;
        resetSelection(refresh);
    }

    public void setFabVisible(boolean visible) {
        // This list has no floating action button, so there is nothing to show or hide.
    }

    private void openConversation(MessageBean message) {
        // The window is remembered before the conversation opens. Its row is highlighted once
        // setConversationOpened(true) arrives.
        selectedWindowId = message.getWindowId();
        ((HomeScreenActivity) requireActivity()).openMessage(message);
    }

    private void applyFilter() {
        shown.clear();
        // Every stored message is searched in one pass, oldest first, so each conversation keeps its
        // newest match; the row shows the match, and opening it opens the conversation at the match.
        Map<String, MessageBean> matches = new HashMap<>();
        // An empty query skips the message scan entirely.
        if (!TextUtils.isEmpty(searchQuery)) {
            for (MessageBean stored : MessageStore.getInstance().getMessages()) {
                if (contains(stored.getBody(), searchQuery)) {
                    // Later matches overwrite earlier ones in the same window. With "lunch?" and
                    // then "Lunch at 1" in window w1, the map keeps "Lunch at 1".
                    matches.put(stored.getWindowId(), stored);
                }
            }
        }
        for (MessageBean message : conversations) {
            // A title match keeps the conversation's own last message; a body match is used only
            // otherwise. So a conversation named "Lunch team" with the query "lunch" shows its
            // latest message, not a match. The order of shown follows conversations.
            if (TextUtils.isEmpty(searchQuery) || contains(titleOf(message), searchQuery)) {
                shown.add(message);
            } else if (matches.containsKey(message.getWindowId())) {
                shown.add(matches.get(message.getWindowId()));
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private static boolean contains(String text, String query) {
        if (text == null) {
            return false;
        }
        // Case-insensitive substring test. For "Hello" and "LL" the start i runs from 0 to 3 and
        // matches at 2. A query longer than the text never enters the loop and gives false.
        for (int i = 0; i + query.length() <= text.length(); i++) {
            if (text.regionMatches(true, i, query, 0, query.length())) {
                return true;
            }
        }
        return false;
    }

    private static void removeWindow(List<MessageBean> list, String windowId) {
        for (Iterator<MessageBean> it = list.iterator(); it.hasNext(); ) {
            // The left side is each message's own window id, so a null windowId argument matches
            // nothing.
            if (it.next().getWindowId().equalsIgnoreCase(windowId)) {
                it.remove();
            }
        }
    }

    /**
     * The other party's name, or its address when no contact is known.
     */
    private static String titleOf(MessageBean message) {
        // The other party is the recipient of my own messages and the sender of the rest.
        String other = AppUtils.isSentByMe(message) ? message.getTo() : message.getFrom();
        ContactRecord contact = TextUtils.isEmpty(other) ? null : ContactConverter.getInstance().getContact(other);
        String name = contact != null ? AppUtils.getDisplayName(contact) : null;
        // Falls back to the address, which may itself be empty.
        return !TextUtils.isEmpty(name) ? name : other;
    }

    /**
     * Reads shown directly, so every change to shown must be followed by notifyDataSetChanged.
     */
    private class ConversationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return shown.size();
        }

        @Override
        public MessageBean getItem(int position) {
            return shown.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever the filter does.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            // Recycled rows are reused. Every field below is set on each pass, so no value carries
            // over between rows.
            View row = convertView != null ? convertView : LayoutInflater.from(context)
                    .inflate(android.R.layout.simple_list_item_2, parent, false);
            MessageBean message = getItem(position);
            // Read at draw time: with 3 unread the title becomes "Alice (3)" in bold, and with 0
            // it is plain.
            int unread = MessageStore.getInstance().getUnreadCount(message.getWindowId());
            TextView title = row.findViewById(android.R.id.text1);
            title.setText(unread > 0 ? titleOf(message) + " (" + unread + ")" : titleOf(message));
            title.setTypeface(null, unread > 0 ? Typeface.BOLD : Typeface.NORMAL);
            title.setTextColor(Branding.resolveColor(context, R.color.PrimaryContentText));
            TextView body = row.findViewById(android.R.id.text2);
            body.setText(message.getBody());
            body.setTextColor(Branding.resolveColor(context, R.color.SecondaryContentText));
            // The opened conversation is marked while it is shown beside the list.
            boolean selected = conversationOpened && message.getWindowId().equalsIgnoreCase(selectedWindowId);
            row.setBackgroundColor(selected ? Branding.getCellSelectedColor(context) : Color.TRANSPARENT);
            return row;
        }
    }
}
