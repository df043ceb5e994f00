/*
 * Wraps DatabaseHelper's message queries and writes, and after a write sends the messageupdate URI
 * first to its own keyed observers and then to the ContentResolver. Reads go straight to the
 * database with no caching. saveMessage fills in missing ids and the timestamp before storing,
 * while the delete, remove and notification-state calls announce only when the database reports
 * something affected.
 */
package org.belrito.iris.managers;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;

import com.belrito.android.logging.AppLog;
import com.pconnect.connect.android.R;

import org.belrito.iris.database.DatabaseHelper;
import org.belrito.iris.datamodel.db.MessageBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The app's message store, kept in DatabaseHelper's database. Every change is announced with the
 * messageupdate URI, to the observers added here (one per key) and through the ContentResolver;
 * ContactDatabase announces its changes through the same observers.
 * Notification state 2 means read.
 */
public class MessageStore {

    private static final String TAG = "MessageStore";

    private static final MessageStore instance = new MessageStore();

    /**
     * Keyed so that re-adding under the same key replaces the old observer instead of telling two;
     * guarded by its own lock.
     */
    private final Map<String, ContentObserver> observers = new HashMap<>();

    private MessageStore() {
    }

    public static MessageStore getInstance() {
        return instance;
    }

    /** Adds an observer under a key, replacing the one already kept under it. */
    public void addObserver(String key, ContentObserver observer) {
        synchronized (observers) {
            observers.put(key, observer);
        }
    }

    public void removeObserver(String key) {
        synchronized (observers) {
            observers.remove(key);
        }
    }

    /** The stored message with this id, or null (also for a null id). */
    public MessageBean getMessage(String msgId) {
        return db().getMessage(msgId);
    }

    /** Every stored message, oldest first. */
    public List<MessageBean> getMessages() {
        return db().getAllMessages();
    }

    /** The messages of one conversation window, oldest first. */
    public List<MessageBean> getMessages(String windowId) {
        return db().getWindowMessages(windowId);
    }

    /** The newest message of each conversation, newest conversation first. */
    public List<MessageBean> getConversations() {
        return db().getConversations();
    }

    /** Received messages of the window that are not read yet. */
    public int getUnreadCount(String windowId) {
        // A null window returns 0 here because countUnread(null) means every window, as
        // getUnreadCount() shows.
        if (windowId == null) {
            return 0;
        }
        return db().countUnread(windowId);
    }

    /** Received messages not read yet, in all windows. */
    public int getUnreadCount() {
        return db().countUnread(null);
    }

    public void setNotificationState(String windowId, int state) {
        // Announces only when the database reports more than zero rows updated.
        if (db().setNotificationState(windowId, state) > 0) {
            notifyChange();
        }
    }

    /** Deletes the messages of the window and returns how many were deleted. */
    public int deleteConversation(String windowId) {
        // Example: a window holding 5 messages returns 5 and notifies; an unknown window returns 0
        // and notifies nobody.
        int count = db().deleteMessages(windowId);
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    /** Removes the conversation window; true when it was in the store. */
    public boolean removeWindow(String windowId) {
        boolean removed = db().deleteWindow(windowId);
        if (removed) {
            notifyChange();
        }
        return removed;
    }

    /**
     * Stores the message, replacing one with the same id. A conversation started on this device
     * has no ids yet: they are filled in on the passed message, the window and contact ids from
     * the other party.
     */
    public void saveMessage(MessageBean message) {
        // A sent message's other party is its recipient and a received one's is its sender; a sent
        // message to "bob" with no ids gets window and contact id "bob" and a random UUID message
        // id.
        String otherParty = message.isSender() ? message.getTo() : message.getFrom();
        if (message.getMsgId() == null) {
            message.setMsgId(UUID.randomUUID().toString());
        }
        if (message.getWindowId() == null) {
            message.setWindowId(otherParty);
        }
        if (message.getContactId() == null) {
            message.setContactId(otherParty);
        }
        // A created time of 0 counts as unset and becomes the current time in milliseconds.
        if (message.getCreatedTs() == 0) {
            message.setCreatedTs(System.currentTimeMillis());
        }
        db().saveMessage(message);
        // Unlike the deletes, a save always announces, whether or not the stored row changed.
        notifyChange();
    }

    private DatabaseHelper db() {
        return DatabaseHelper.getInstance();
    }

    private void notifyChange() {
        notifyChange(Uri.parse(db().getContext().getString(R.string.messageupdate)));
    }

    /** Tells the observers added here, and the ContentResolver's, that the data under the URI changed. */
    public void notifyChange(Uri uri) {
        Context context = db().getContext();
        List<ContentObserver> targets;
        synchronized (observers) {
            // Copied under the lock so observers run outside it and may add or remove observers
            // while being told.
            targets = new ArrayList<>(observers.values());
        }
        for (ContentObserver observer : targets) {
            // Own observers are told first, so they hear the change even when the ContentResolver
            // refuses it below.
            observer.dispatchChange(false, uri);
        }
        try {
            context.getContentResolver().notifyChange(uri, null);
        } catch (SecurityException e) {
            // Newer platforms refuse a URI whose authority has no provider; the observers above
            // have been told already.
            AppLog.debug(TAG, "notifyChange refused for " + uri);
        }
    }
}
