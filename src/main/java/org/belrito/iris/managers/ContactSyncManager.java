/*
 * Reads every phone-number row of the device's contacts, folds the rows of one contact into a
 * single ContactRecord and writes the records to ContactDatabase. syncedIds remembers what the
 * previous sync in this process wrote, so a contact missing from the new read is removed first.
 * The method is synchronized so two syncs cannot interleave that bookkeeping.
 */
package org.belrito.iris.managers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import com.belrito.android.logging.AppLog;

import org.belrito.iris.database.DatabaseHelper;
import org.belrito.iris.datamodel.db.ContactDatabase;
import org.belrito.iris.datamodel.db.ContactRecord;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Copies the device's phone contacts into ContactDatabase, under contact ids "device:<id>". The
 * display name goes into the first name. Contacts gone from the device since the last sync are
 * removed. Without the contacts permission nothing is synced.
 */
public class ContactSyncManager {

    private static final String TAG = "ContactSyncManager";
    private static final String ID_PREFIX = "device:";

    private static final ContactSyncManager instance = new ContactSyncManager();

    /**
     * Ids written by the last completed sync in this process; empty at start, so the first sync
     * removes nothing.
     */
    private final Set<String> syncedIds = new HashSet<>();

    private ContactSyncManager() {
    }

    public static ContactSyncManager getInstance() {
        return instance;
    }

    public synchronized void syncContacts() {
        Context context = DatabaseHelper.getInstance().getContext();
        // Without READ_CONTACTS the provider query would throw a SecurityException, so the sync
        // stops before touching the database or syncedIds.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            AppLog.debug(TAG, "No contacts permission, contact sync skipped");
            return;
        }
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE}, null, null, null);
        if (cursor == null) {
            return;
        }
        // The provider gives one row per phone number; the map merges a contact's rows by id and
        // keeps first-seen order, which is also the order the records are saved in.
        Map<String, ContactRecord> records = new LinkedHashMap<>();
        try {
            while (cursor.moveToNext()) {
                String id = ID_PREFIX + cursor.getString(0);
                ContactRecord record = records.get(id);
                if (record == null) {
                    record = new ContactRecord();
                    record.setContactId(id);
                    // The name comes from the contact's first row only.
                    record.setFirstName(cursor.getString(1));
                    records.put(id, record);
                }
                String number = cursor.getString(2);
                // Example: home "111" then work "222" gives phone "222"; work "222" then home
                // "111" keeps "222"; home "111" then other "333" keeps "111", since any earlier
                // number blocks the default branch. A later mobile row overwrites an earlier one.
                switch (cursor.getInt(3)) {
                    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                        record.setMobile(number);
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                        record.setPhoneNumber(number);
                        break;
                    default:
                        // Other kinds of number are kept only when no work number is known.
                        if (record.getPhoneNumber() == null) {
                            record.setPhoneNumber(number);
                        }
                        break;
                }
            }
        } finally {
            // Closed in finally so the cursor is released even when reading a row throws.
            cursor.close();
        }

        ContactDatabase database = ContactDatabase.getInstance();
        for (String id : syncedIds) {
            if (!records.containsKey(id)) {
                database.removeContact(id);
            }
        }
        for (ContactRecord record : records.values()) {
            database.saveContact(record);
        }
        syncedIds.clear();
        syncedIds.addAll(records.keySet());
        AppLog.debug(TAG, "Synced " + records.size() + " device contacts");
    }
}
