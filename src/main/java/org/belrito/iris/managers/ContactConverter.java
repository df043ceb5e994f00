/*
 * Looks up contacts in the application's contact database and in the phone's address book, and
 * copies directory entries into ContactRecord objects. findContact is the one database lookup, and
 * getContact and getContactByUserId pass straight to it. getCurrentId comes from ApiClient, and
 * getOwnContactInfo comes from the active XSI session.
 */
package org.belrito.iris.managers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.belrito.android.logging.AppLog;
import com.belrito.android.xsilibrary.XsiSession;
import com.belrito.android.xsilibrary.model.ContactInfo;
import com.belrito.android.xsilibrary.model.XsiContact;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.ConferenceDetail;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.util.AppUtils;

import java.util.Collections;

/**
 * Finds the app's contacts and turns directory entries into them.
 */
public class ContactConverter {

    private static final String TAG = "ContactConverter";

    private static ContactConverter instance;

    public static synchronized ContactConverter getInstance() {
        if (instance == null) {
            instance = new ContactConverter();
        }
        return instance;
    }

    /** The contact with this contact id or user id, or null. */
    public ContactRecord findContact(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        // Relies on the application context being IrisApp; the cast throws otherwise.
        return ((IrisApp) AppUtils.getContext().getApplicationContext()).getContactDatabase().findContact(id);
    }

    public ContactRecord getContact(String contactId) {
        return findContact(contactId);
    }

    public ContactRecord getContactByUserId(String userId) {
        return findContact(userId);
    }

    /**
     * The phone's own contact for an SMS number, or null when the number is not in the address
     * book or the book may not be read.
     */
    public ContactRecord getSmsContact(String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        Context context = AppUtils.getContext();
        // Uri.encode escapes characters such as + and # so the number stays one path segment of
        // the filter URI.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            // query may return null; with several matches, only the first row's display name is
            // used.
            if (cursor != null && cursor.moveToFirst()) {
                ContactRecord record = new ContactRecord();
                // The number doubles as the contact id, and the display name goes into the first
                // name.
                record.setContactId(number);
                record.setPhoneNumber(number);
                record.setFirstName(cursor.getString(0));
                return record;
            }
        } catch (SecurityException e) {
            // Reading the address book without the contacts permission throws SecurityException,
            // which is logged before null is returned.
            AppLog.error(TAG, "Address book not readable", e);
        }
        return null;
    }

    /** The id the user's own contact is stored under. */
    public String getCurrentId() {
        return ApiClient.getInstance().getSelfContactId();
    }

    /** null until the session is up. */
    public ContactInfo getOwnContactInfo() {
        XsiSession session = SessionManager.getInstance().getActiveSession();
        return session != null ? session.getOwnContactInfo() : null;
    }

    public ContactRecord toContactRecord(XsiContact contact) {
        ContactRecord record = new ContactRecord();
        // Both ids get the user id, so code that reads either id gets the same value.
        record.setContactId(contact.getUserId());
        record.setUserId(contact.getUserId());
        record.setFirstName(contact.getFirstName());
        record.setLastName(contact.getLastName());
        record.setPhoneNumber(contact.getPhoneNumber());
        record.setMobile(contact.getMobile());
        record.setExtension(contact.getExtension());
        record.setEmail(contact.getEmail());
        record.setDepartment(contact.getDepartment());
        // Room type 0 means no room and leaves the details unset; otherwise a single detail
        // carries the type and room id, with no bridge id.
        if (contact.getRoomType() != 0) {
            record.setConferenceDetails(Collections.singletonList(
                    new ConferenceDetail(contact.getRoomType(), null, contact.getRoomId())));
        }
        return record;
    }
}
