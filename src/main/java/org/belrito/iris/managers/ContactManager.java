/*
 * Keeps one process-wide Contact for the signed-in user, set once loaded and read elsewhere; the
 * synchronized getter and setter make a value set on one thread visible to readers on another.
 */
package org.belrito.iris.managers;

import com.belrito.android.xsilibrary.model.Contact;

/**
 * Holds the signed-in user's own contact once it has been loaded.
 */
public class ContactManager {

    private static final ContactManager instance = new ContactManager();

    private Contact currentContact;

    private ContactManager() {
    }

    public static ContactManager getInstance() {
        return instance;
    }

    public synchronized Contact getCurrentContact() {
        return currentContact;
    }

    public synchronized void setCurrentContact(Contact contact) {
        currentContact = contact;
    }
}
