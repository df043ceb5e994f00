/*
 * Keeps contacts in an in-memory map keyed by contact id and guarded by the instance's own lock.
 * saveContact compares the serialized old and new records outside the lock. It announces the
 * contact through MessageStore only when the record is new or its bytes differ, building the URI
 * from a string resource read through DatabaseHelper's context.
 */
package org.belrito.iris.datamodel.db;

import android.content.Context;
import android.net.Uri;

import com.pconnect.connect.android.R;

import org.belrito.iris.database.DatabaseHelper;
import org.belrito.iris.managers.MessageStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The contacts known to the app, keyed by contact id. Filled by the contact sync and the directory
 * lookups; emptied on sign-out through ContactsManager.clear(). A record saved new or changed is
 * announced with the contactsupdate URI and its contactId, as MessageStore announces its changes.
 */
public class ContactDatabase {

    private static final ContactDatabase instance = new ContactDatabase();

    /**
     * Insertion-ordered, so findContact returns the first match in the order the contacts were
     * first added.
     */
    private final Map<String, ContactRecord> contacts = new LinkedHashMap<>();

    private ContactDatabase() {
    }

    public static ContactDatabase getInstance() {
        return instance;
    }

    /**
     * The contact whose contact id or user id equals the given id, ignoring case, or null.
     */
    public synchronized ContactRecord findContact(String id) {
        if (id == null) {
            return null;
        }
        // A linear scan over all records, because user ids are not keys.
        for (ContactRecord record : contacts.values()) {
            if (id.equalsIgnoreCase(record.getContactId()) || id.equalsIgnoreCase(record.getUserId())) {
                return record;
            }
        }
        return null;
    }

    /** Adds the record, or replaces the one with the same contact id. */
    public void saveContact(ContactRecord record) {
        ContactRecord old;
        synchronized (this) {
            old = contacts.put(record.getContactId(), record);
        }
        // Presence is transient, so a record that differs from the stored one only in presence is
        // not announced.
        if (old == null || !Arrays.equals(bytes(old), bytes(record))) {
            notifyChange(record.getContactId());
        }
    }

    public synchronized void removeContact(String contactId) {
        // Removing or clearing contacts announces nothing.
        contacts.remove(contactId);
    }

    public synchronized void clear() {
        contacts.clear();
    }

    /** The record's data as serialized; presence is not part of it. */
    private static byte[] bytes(ContactRecord record) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream stream = new ObjectOutputStream(out)) {
            stream.writeObject(record);
        } catch (IOException e) {
            // The stream is in memory, so an IOException here comes from a field that cannot be
            // serialized; it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private void notifyChange(String contactId) {
        // Needs DatabaseHelper.getInstance(Context) to have run first; before that, getInstance()
        // returns null.
        Context context = DatabaseHelper.getInstance().getContext();
        MessageStore.getInstance().notifyChange(Uri.parse(context.getString(R.string.contactsupdate)).buildUpon()
                .appendQueryParameter("contactId", contactId).build());
    }
}
