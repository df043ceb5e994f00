/*
 * Singleton whose clear() empties ContactDatabase, dropping every stored contact, the device
 * contacts written by the sync included; it holds no state of its own.
 */
package org.belrito.iris.managers;

import org.belrito.iris.datamodel.db.ContactDatabase;

/**
 * Manages the contacts the app keeps; clearing drops them all (on sign-out).
 */
public class ContactsManager {

    private static final ContactsManager instance = new ContactsManager();

    private ContactsManager() {
    }

    public static ContactsManager getInstance() {
        return instance;
    }

    public void clear() {
        ContactDatabase.getInstance().clear();
    }
}
