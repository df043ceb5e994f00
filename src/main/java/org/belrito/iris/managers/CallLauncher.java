/*
 * Picks what to dial for a number, contact or room, and hands it to CallManager.call. makeCall
 * first checks a remembered pull number and ends matching calls before placing the new one.
 * callContact and callRoom fall back to the owner's conference bridge from CallStateManager when
 * there is no number or no messaging room. An empty result still reaches CallManager, which shows
 * the unable-to-process message.
 */
package org.belrito.iris.managers;

import android.app.Activity;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.widget.Toast;

import com.belrito.android.common.calls.Call;
import com.belrito.android.logging.AppLog;
import com.belrito.android.xsilibrary.model.XsiContact;
import com.pconnect.connect.android.R;

import org.belrito.iris.calls.CallController;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.util.AppUtils;

/**
 * Calls people, numbers and rooms for the screens; CallManager places the calls.
 */
public class CallLauncher {

    private static final String TAG = "CallLauncher";

    private static CallLauncher instance;

    /**
     * Held until the first makeCall to exactly this number, which consumes it.
     */
    private String pullCallNumber;

    public static synchronized CallLauncher getInstance() {
        if (instance == null) {
            instance = new CallLauncher();
        }
        return instance;
    }

    /** Voice and video are both offered, so the user picks one. */
    public boolean hasMultipleCallOptions() {
        return CallManager.getInstance().isVideoCallingEnabled();
    }

    public boolean hasDialingServices() {
        return hasMultipleCallOptions();
    }

    public boolean isVideoCallEnabled() {
        return CallManager.getInstance().isVideoCallingEnabled();
    }

    /** The number of a call going on elsewhere that the next makeCall to it pulls here. */
    public void setPullCallNumber(String number) {
        pullCallNumber = number;
    }

    /**
     * Calls number. Calling the pull number moves the call kept elsewhere to this device: that
     * call ends there and goes on here.
     */
    public void makeCall(Activity activity, String number, int type) {
        // Matched as an exact string. The calls' numbers are stripped of separators before
        // comparing, so the pull number matches only in stripped form, such as +15550100 for +1
        // 555-0100.
        if (number != null && number.equals(pullCallNumber)) {
            // Cleared first, so a later makeCall to the same number places an ordinary call.
            pullCallNumber = null;
            // Every call on that number is ended, not only the first.
            for (Call call : Call.getCalls()) {
                if (number.equals(PhoneNumberUtils.stripSeparators(call.getNumber()))) {
                    AppLog.debug(TAG, "Pulling call " + call.getId());
                    CallController.getInstance().endCall(activity, call);
                }
            }
        }
        // The new call is placed whether or not a call was pulled.
        CallManager.getInstance().call(activity, number, type);
    }

    public void dialNumber(Activity activity, String number, int type) {
        // dialNumber and callNumber skip the pull check and go straight to CallManager.
        CallManager.getInstance().call(activity, number, type);
    }

    public void callNumber(Activity activity, String number, int type) {
        CallManager.getInstance().call(activity, number, type);
    }

    /** The contact's number, or its conference bridge when it has no number. */
    public void callContact(Activity activity, ContactRecord contact, int type) {
        String number = AppUtils.getContactNumber(contact);
        if (TextUtils.isEmpty(number)) {
            // With no number, the owner's bridge number is used instead, and that may itself be
            // null.
            number = CallStateManager.getInstance().getBridgeNumber(contact.getUserId());
        }
        CallManager.getInstance().call(activity, number, type);
    }

    public void callXsiContact(Activity activity, XsiContact contact, int type) {
        // The directory entry is turned into a record first, so the bridge lookup uses its user
        // id.
        callContact(activity, ContactConverter.getInstance().toContactRecord(contact), type);
    }

    /** The directory entry is null until it has arrived. */
    public void callUser(Activity activity, XsiContact contact, int type) {
        if (contact == null) {
            Toast.makeText(activity, activity.getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
            return;
        }
        callXsiContact(activity, contact, type);
    }

    /**
     * Calls the contact's messaging room over VoIP. Without such a room, or from the phone's dialer,
     * the room is dialled in through the owner's conference bridge.
     */
    public void callRoom(Activity activity, XsiContact contact, int type) {
        if (contact == null) {
            Toast.makeText(activity, activity.getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
            return;
        }
        String owner = contact.getUserId();
        CallStateManager callStateManager = CallStateManager.getInstance();
        String roomId = callStateManager.getRoomId(null, owner);
        // A VoIP room call needs all three: no native bit, a room id, and a messaging room (type
        // 1). Example: type 4097 has the 0x1000 bit, so it goes through the bridge even when a
        // room exists.
        if ((type & CallManager.NATIVE_CALL) == 0 && roomId != null && callStateManager.getRoomType(owner) == 1) {
            CallManager.getInstance().call(activity, roomId, type, getRoomTitle(activity, owner));
        } else {
            // The bridge number is null when the owner has none.
            CallManager.getInstance().call(activity, callStateManager.getBridgeNumber(owner), type);
        }
    }

    /** The title the home screen gives the owner's room chat. */
    private static String getRoomTitle(Activity activity, String owner) {
        // The user's own room gets the fixed my_room title; other rooms are named by the owner's
        // display name, or else by the owner id.
        if (owner.equalsIgnoreCase(SessionManager.getInstance().getUserJid())) {
            return activity.getString(R.string.my_room);
        }
        ContactRecord record = ContactConverter.getInstance().findContact(owner);
        String name = record != null ? AppUtils.getDisplayName(record) : null;
        return String.format(activity.getString(R.string.others_room), TextUtils.isEmpty(name) ? owner : name);
    }
}
