package org.belrito.iris.datamodel.db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The contacts known to the app, keyed by contact id. Filled by the contact sync and the directory
 * lookups; emptied on sign-out through ContactsManager.clear().
 */
public class ContactDatabase {

    private static final ContactDatabase instance = new ContactDatabase();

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
        for (ContactRecord record : contacts.values()) {
            if (id.equalsIgnoreCase(record.getContactId()) || id.equalsIgnoreCase(record.getUserId())) {
                return record;
            }
        }
        return null;
    }

    /** Adds the record, or replaces the one with the same contact id. */
    public synchronized void saveContact(ContactRecord record) {
        contacts.put(record.getContactId(), record);
    }

    public synchronized void removeContact(String contactId) {
        contacts.remove(contactId);
    }

    public synchronized List<ContactRecord> getContacts() {
        return new ArrayList<>(contacts.values());
    }

    public synchronized void clear() {
        contacts.clear();
    }
}
