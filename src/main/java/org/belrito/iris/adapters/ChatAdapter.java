/*
 * Turns a list of chat items into rows of three kinds, chosen per position: a MessageBean is
 * outgoing or incoming by AppUtils.isSentByMe, and anything else is an info row. Each holder looks
 * up all its views once. Views absent from a layout stay null, so binding checks them before use.
 * The query string given at construction feeds highlight on every bind until clearSelection drops
 * it.
 */
package org.belrito.iris.adapters;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.pconnect.connect.android.R;

import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.items.ChatItem;
import org.belrito.iris.managers.ContactConverter;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.Branding;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of one conversation: the user's messages at the end, the others' messages with the
 * sender's picture, and any other chat item as an information line. Clicks on the rows, the
 * sender's picture and the failed-message image go to the given listener; the picture and the
 * image carry their MessageBean as tag. Text matching the search query is highlighted until
 * clearSelection.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.RowHolder> {

    private static final int TYPE_INCOMING = 0;
    private static final int TYPE_OUTGOING = 1;
    private static final int TYPE_INFO = 2;

    private final FragmentActivity activity;
    /**
     * The caller's list, used in place; setItems and clear change it directly.
     */
    private final ArrayList<ChatItem> items;
    private final View.OnClickListener clickListener;
    /**
     * Null or empty means no highlight.
     */
    private String queryString;

    public ChatAdapter(FragmentActivity activity, ArrayList<ChatItem> items, String queryString,
                       View.OnClickListener clickListener) {
        this.activity = activity;
        this.items = items;
        this.queryString = queryString;
        this.clickListener = clickListener;
    }

    public void setItems(List<ChatItem> list) {
        // Refills without notifying; the caller's notify call makes the new rows show.
        items.clear();
        items.addAll(list);
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Removes the search highlight.
     */
    public void clearSelection() {
        // Notifies only when a highlight was on, which avoids a needless full redraw.
        if (queryString != null) {
            queryString = null;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        ChatItem item = items.get(position);
        if (item instanceof MessageBean) {
            return AppUtils.isSentByMe((MessageBean) item) ? TYPE_OUTGOING : TYPE_INCOMING;
        }
        return TYPE_INFO;
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any type other than the two message types gets the info layout.
        int layout = viewType == TYPE_OUTGOING ? R.layout.chat_row_outgoing
                : viewType == TYPE_INCOMING ? R.layout.chat_row_incoming : R.layout.chat_row_info;
        View row = LayoutInflater.from(activity).inflate(layout, parent, false);
        // The row itself is one of baloonRootItem, incoming_root or timeGap.
        row.setOnClickListener(clickListener);
        RowHolder holder = new RowHolder(row);
        // findViewById gives null for views a layout lacks, so only the views that are present get
        // the listener.
        for (View view : new View[]{holder.profile, holder.error, holder.info}) {
            if (view != null) {
                view.setOnClickListener(clickListener);
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int position) {
        ChatItem item = items.get(position);
        if (!(item instanceof MessageBean)) {
            // Items that are not messages show their toString text, and the message views are left
            // untouched.
            holder.info.setText(String.valueOf(item));
            return;
        }
        MessageBean message = (MessageBean) item;
        holder.body.setText(highlight(message.getBody()));
        // The tag is set on every bind because holders are recycled; otherwise a click would carry
        // an older message.
        if (holder.error != null) {
            holder.error.setTag(message);
            holder.error.setVisibility(message.isFailed() ? View.VISIBLE : View.GONE);
        }
        if (holder.profile != null) {
            holder.profile.setTag(message);
            String sender = senderName(message);
            holder.profile.setContentDescription(sender);
            // Only group conversations name the sender of each message.
            boolean group = message.getType() != null && message.getType().regionMatches(true, 0, "group", 0, 5);
            // The group test compares the first five characters ignoring case: a type "GroupChat"
            // shows the name, while a type shorter than five characters never does.
            holder.sender.setText(sender);
            holder.sender.setVisibility(group ? View.VISIBLE : View.GONE);
        }
    }

    private String senderName(MessageBean message) {
        // A non-empty participant wins over from. With an empty participant, a from of "x" and no
        // saved contact, the result is "x"; a contact with a display name gives that name.
        String sender = TextUtils.isEmpty(message.getParticipant()) ? message.getFrom() : message.getParticipant();
        ContactRecord contact = TextUtils.isEmpty(sender) ? null : ContactConverter.getInstance().getContact(sender);
        String name = contact != null ? AppUtils.getDisplayName(contact) : null;
        return !TextUtils.isEmpty(name) ? name : sender;
    }

    private CharSequence highlight(String text) {
        // If either the text or the query is empty, the text is returned as is, with no spans.
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(queryString)) {
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        // The selected-cell colour is see-through, so the text under it stays readable.
        int color = Branding.getCellSelectedColor(activity);
        int length = queryString.length();
        // Scans every start position with a case-insensitive compare; after a hit, i jumps past
        // the match so spans never overlap. For text "aaaa" and query "aa" the spans are 0-2 and
        // 2-4, not 1-3.
        for (int i = 0; i + length <= text.length(); i++) {
            if (text.regionMatches(true, i, queryString, 0, length)) {
                spannable.setSpan(new BackgroundColorSpan(color), i, i + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Together with the loop's i++, this moves i to the first character after the
                // match.
                i += length - 1;
            }
        }
        return spannable;
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView body;
        final TextView sender;
        final ImageView profile;
        final ImageView error;
        final TextView info;

        RowHolder(View row) {
            super(row);
            body = row.findViewById(R.id.chat_row_body);
            sender = row.findViewById(R.id.chat_row_sender);
            profile = row.findViewById(R.id.chatProfile);
            error = row.findViewById(R.id.msgSendErrorImg);
            info = row.findViewById(R.id.roomInfoView);
        }
    }
}
