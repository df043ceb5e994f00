/*
 * Stores chat messages in two SQLite tables: one row per message keyed by message id, and a table
 * of window ids marking which conversations are listed. saveMessage writes both tables inside one
 * transaction. Every read method goes through query and read, which turn cursor rows back into
 * MessageBean objects and close the cursor. Message rows and window rows are removed separately,
 * and getConversations joins the two tables. The singleton must be created once with a Context
 * before the no-argument getInstance returns anything.
 */
package org.belrito.iris.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import org.belrito.iris.datamodel.db.ContactDatabase;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.datamodel.db.MessageBean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's SQLite database. It holds the messages and the conversation windows; contacts are
 * answered from ContactDatabase. The application creates it first (getInstance(Context)), after
 * which getInstance() returns the same helper to code that has no Context.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "iris_messages.db";
    /**
     * A higher version runs onUpgrade on existing installs, and onUpgrade drops both tables
     * together with their rows.
     */
    private static final int DB_VERSION = 1;
    private static final String MESSAGES = "messages";
    private static final String WINDOWS = "windows";
    /**
     * Selects received messages that are not read: is_sender 0 leaves out the user's own messages,
     * and state 2 marks read. countUnread appends its window filter to this.
     */
    private static final String UNREAD = "is_sender = 0 AND notification_state != 2";

    /**
     * Set once by getInstance(Context) and never cleared. Both getters synchronize on the class,
     * so two first calls cannot each build a helper.
     */
    private static DatabaseHelper instance;

    /**
     * Always the application context, so the static instance keeps no Activity alive.
     * ContactDatabase takes it from here to read string resources.
     */
    private final Context context;

    private DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // Later calls ignore their argument and return the helper built from the first
            // context.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /** The helper created by getInstance(Context), or null before that. */
    public static synchronized DatabaseHelper getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every MessageBean field has a column except the JID members list. is_sender and failed
        // hold 0 or 1, created_ts orders every query, and member_ids holds member ids joined by
        // line breaks.
        db.execSQL("CREATE TABLE " + MESSAGES + " (msg_id TEXT PRIMARY KEY, window_id TEXT, type TEXT,"
                + " custom_type TEXT, sender TEXT, recipient TEXT, contact_id TEXT, domain TEXT, lang TEXT,"
                + " body TEXT, participant TEXT, guest_first TEXT, guest_last TEXT, member_ids TEXT,"
                + " created_ts INTEGER, is_sender INTEGER, notification_state INTEGER, failed INTEGER)");
        // Holds only the key: a window listed here is shown by getConversations.
        db.execSQL("CREATE TABLE " + WINDOWS + " (window_id TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops the tables instead of migrating them, so every stored message and window is lost
        // on an upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + MESSAGES);
        db.execSQL("DROP TABLE IF EXISTS " + WINDOWS);
        onCreate(db);
    }

    /** Deletes every message and conversation window. */
    public void clearAll() {
        SQLiteDatabase db = getWritableDatabase();
        // The two deletes run as separate statements, not inside one transaction.
        db.delete(MESSAGES, null, null);
        db.delete(WINDOWS, null, null);
    }

    public ContactRecord getContactRecord(String id) {
        // No SQL here: the lookup goes to the in-memory ContactDatabase, which matches the contact
        // id or the user id, ignoring case.
        return ContactDatabase.getInstance().findContact(id);
    }

    public MessageBean getMessage(String msgId) {
        if (msgId == null) {
            return null;
        }
        // msg_id is the primary key, so the list holds at most one row.
        List<MessageBean> list = query("msg_id = ?", new String[]{msgId}, null, null);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The newest messages of a window, at most limit of them. An empty type matches every type;
     * otherwise the type is compared ignoring case.
     */
    public ArrayList<MessageBean> getMessages(String windowId, int limit, String type) {
        if (windowId == null) {
            return new ArrayList<>();
        }
        if (TextUtils.isEmpty(type)) {
            // The limit reaches SQL as text. SQLite treats a negative value such as -1 as no
            // limit, and 0 returns no rows.
            return query("window_id = ?", new String[]{windowId}, "created_ts DESC", String.valueOf(limit));
        }
        // Only the type comparison ignores case; the window id must match exactly.
        return query("window_id = ? AND type = ? COLLATE NOCASE", new String[]{windowId, type},
                "created_ts DESC", String.valueOf(limit));
    }

    /** The messages of a window, oldest first. */
    public ArrayList<MessageBean> getWindowMessages(String windowId) {
        if (windowId == null) {
            return new ArrayList<>();
        }
        // No limit is passed, so a long conversation is read in full.
        return query("window_id = ?", new String[]{windowId}, "created_ts ASC", null);
    }

    /** Every message, oldest first. */
    public ArrayList<MessageBean> getAllMessages() {
        return query(null, null, "created_ts ASC", null);
    }

    /**
     * The newest messages of a room: windows equal to the room id (ignoring case) or starting
     * with it.
     */
    public ArrayList<MessageBean> getRoomMessages(String roomId, int limit) {
        if (roomId == null) {
            return new ArrayList<>();
        }
        // The equality test ignores case but the prefix test does not. For room id abc, the
        // windows abc, ABC and abc/1 match, and ABC/1 does not. The id is bound three times
        // because each placeholder takes its own argument.
        return query("window_id = ? COLLATE NOCASE OR substr(window_id, 1, length(?)) = ?",
                new String[]{roomId, roomId, roomId}, "created_ts DESC", String.valueOf(limit));
    }

    /** The newest message of each conversation window, newest conversation first. */
    public ArrayList<MessageBean> getConversations() {
        // The join leaves out messages whose window was removed by deleteWindow or was never
        // listed, and rows with a null window id.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT m.* FROM " + MESSAGES + " m JOIN " + WINDOWS
                + " w ON m.window_id = w.window_id ORDER BY m.created_ts DESC", null);
        // Rows arrive newest first, so the first message kept for a window is its newest. The
        // map's insertion order then keeps the windows newest-conversation first.
        Map<String, MessageBean> latest = new LinkedHashMap<>();
        for (MessageBean message : read(cursor)) {
            if (!latest.containsKey(message.getWindowId())) {
                latest.put(message.getWindowId(), message);
            }
        }
        return new ArrayList<>(latest.values());
    }

    /**
     * Inserts the message, or updates the one with the same id. A message saved again without a
     * notification state keeps the stored one, so a refresh does not mark read messages unread.
     * Its window is added to the conversation windows.
     */
    public void saveMessage(MessageBean message) {
        // values holds every column for an insert; the update uses a copy that may lack the state.
        ContentValues values = new ContentValues();
        values.put("msg_id", message.getMsgId());
        values.put("window_id", message.getWindowId());
        values.put("type", message.getType());
        values.put("custom_type", message.getCustomType());
        values.put("sender", message.getFrom());
        values.put("recipient", message.getTo());
        values.put("contact_id", message.getContactId());
        values.put("domain", message.getDomain());
        values.put("lang", message.getLang());
        values.put("body", message.getBody());
        values.put("participant", message.getParticipant());
        values.put("guest_first", message.getGuestFirst());
        values.put("guest_last", message.getGuestLast());
        values.put("member_ids", joinMembers(message.getMemberList()));
        values.put("created_ts", message.getCreatedTs());
        values.put("is_sender", message.isSender() ? 1 : 0);
        values.put("notification_state", message.getNotificationState());
        values.put("failed", message.isFailed() ? 1 : 0);

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues update = new ContentValues(values);
            // State 0 counts as no state given. For example, a stored message with state 2 that is
            // saved again with 0 keeps 2, while a new message is inserted with 0.
            if (message.getNotificationState() == 0) {
                update.remove("notification_state");
            }
            // Updating first and inserting only when no row has this id means a re-save never adds
            // a duplicate and never hits the primary key.
            if (db.update(MESSAGES, update, "msg_id = ?", new String[]{message.getMsgId()}) == 0) {
                db.insert(MESSAGES, null, values);
            }
            ContentValues window = new ContentValues();
            window.put("window_id", message.getWindowId());
            // Ignoring the conflict makes re-adding an existing window do nothing. It also lists
            // again a window that deleteWindow removed.
            db.insertWithOnConflict(WINDOWS, null, window, SQLiteDatabase.CONFLICT_IGNORE);
            // Without this mark, endTransaction rolls back the message write and the window row
            // together.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Deletes the messages of a window and returns how many there were. */
    public int deleteMessages(String windowId) {
        if (windowId == null) {
            return 0;
        }
        // The window row is left in place. With no messages left, the window still drops out of
        // getConversations, which needs a message to show it.
        return getWritableDatabase().delete(MESSAGES, "window_id = ?", new String[]{windowId});
    }

    /** Removes a conversation window; true if it existed. */
    public boolean deleteWindow(String windowId) {
        if (windowId == null) {
            return false;
        }
        // The window's messages are kept. They still answer getMessages and countUnread but stay
        // hidden from getConversations until a message of the window is saved again.
        return getWritableDatabase().delete(WINDOWS, "window_id = ?", new String[]{windowId}) > 0;
    }

    /** Sets the notification state of every message of a window; returns the rows changed. */
    public int setNotificationState(String windowId, int state) {
        if (windowId == null) {
            return 0;
        }
        ContentValues values = new ContentValues();
        values.put("notification_state", state);
        // Rows already in the target state are skipped, so the count is real changes. With three
        // messages of which two are read, setting state 2 returns 1. The user's own messages are
        // updated too.
        return getWritableDatabase().update(MESSAGES, values, "window_id = ? AND notification_state != ?",
                new String[]{windowId, String.valueOf(state)});
    }

    /**
     * Received messages not yet read (a notification state other than 2, read), in one window or,
     * for a null window, in all.
     */
    public int countUnread(String windowId) {
        if (windowId == null) {
            return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), MESSAGES, UNREAD);
        }
        // The window filter is appended with AND, so UNREAD's conditions still apply.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), MESSAGES,
                UNREAD + " AND window_id = ?", new String[]{windowId});
    }

    private ArrayList<MessageBean> query(String selection, String[] args, String orderBy, String limit) {
        // A null column list selects every column, which read needs because it looks each column
        // up by name.
        return read(getReadableDatabase().query(MESSAGES, null, selection, args, null, null, orderBy, limit));
    }

    /**
     * Each bean is built fresh from a row. The JID members list has no column, so loaded messages
     * have it null.
     */
    private static ArrayList<MessageBean> read(Cursor cursor) {
        ArrayList<MessageBean> list = new ArrayList<>();
        // The cursor is closed in finally, so it is released even when getColumnIndexOrThrow
        // throws for a missing column.
        try {
            while (cursor.moveToNext()) {
                MessageBean message = new MessageBean();
                message.setMsgId(text(cursor, "msg_id"));
                message.setWindowId(text(cursor, "window_id"));
                message.setType(text(cursor, "type"));
                message.setCustomType(text(cursor, "custom_type"));
                message.setFrom(text(cursor, "sender"));
                message.setTo(text(cursor, "recipient"));
                message.setContactId(text(cursor, "contact_id"));
                message.setDomain(text(cursor, "domain"));
                message.setLang(text(cursor, "lang"));
                message.setBody(text(cursor, "body"));
                message.setParticipant(text(cursor, "participant"));
                message.setGuestFirst(text(cursor, "guest_first"));
                message.setGuestLast(text(cursor, "guest_last"));
                message.setMemberList(splitMembers(text(cursor, "member_ids")));
                message.setCreatedTs(cursor.getLong(cursor.getColumnIndexOrThrow("created_ts")));
                // saveMessage stores 1 or 0; any value other than 1 reads as false.
                message.setIsSender(cursor.getInt(cursor.getColumnIndexOrThrow("is_sender")) == 1);
                message.setNotificationState(cursor.getInt(cursor.getColumnIndexOrThrow("notification_state")));
                message.setFailed(cursor.getInt(cursor.getColumnIndexOrThrow("failed")) == 1);
                list.add(message);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private static String text(Cursor cursor, String column) {
        // Throws IllegalArgumentException when the column is absent; a NULL cell gives null.
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    // Member ids are stored one per line; a null list stays null.
    private static String joinMembers(List<GroupMember> members) {
        // Null stays null, so splitMembers can hand null back. An empty list becomes an empty
        // string.
        if (members == null) {
            return null;
        }
        List<String> ids = new ArrayList<>();
        for (GroupMember member : members) {
            ids.add(member.getMemberId());
        }
        return TextUtils.join("\n", ids);
    }

    private static List<GroupMember> splitMembers(String ids) {
        if (ids == null) {
            return null;
        }
        List<GroupMember> members = new ArrayList<>();
        // An empty string splits into no ids, so an empty list comes back empty, not as one blank
        // member.
        for (String id : TextUtils.split(ids, "\n")) {
            members.add(new GroupMember(id));
        }
        return members;
    }
}
