/*
 * A single process-wide ContentObservable; callers register ContentObservers through the inherited
 * methods, and every one of them receives each dispatched change with its URI.
 */
package org.belrito.iris.managers;

import android.database.ContentObservable;

/**
 * Observers of contact and settings changes; a change is sent with dispatchChange(false, uri).
 */
public class ContactsObservable extends ContentObservable {

    private static final ContactsObservable instance = new ContactsObservable();

    private ContactsObservable() {
    }

    public static ContactsObservable getInstance() {
        return instance;
    }
}
