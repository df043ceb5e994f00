/*
 * Answers room and bridge questions about an owner id. It looks up the owner's contact through
 * ContactConverter and scans the contact's conference details for the first one of a given type.
 * The user's own room is checked first, through MyRoomManager, by matching the owner id against
 * that room's id. getRoomId, getRoomType and getBridgeNumber feed CallLauncher's choice between a
 * VoIP room call and a bridge call.
 */
package org.belrito.iris.managers;

import android.text.TextUtils;

import com.belrito.android.xsilibrary.model.MyRoomInfo;
import com.belrito.android.xsilibrary.model.XsiContact;

import org.belrito.iris.datamodel.db.ConferenceDetail;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.util.AppUtils;

import java.util.List;

/**
 * The rooms and bridges calls can go to. A room belongs to a user and is found by the owner's id:
 * the user's own room, or the conference details of the owner's contact. Room types: 1 a messaging
 * room (joined through IntentRouter), 2 a Webex room (its detail's room id is the Webex link),
 * 0 no room. A detail of type 3 is the owner's conference bridge.
 */
public class CallStateManager {

    private static CallStateManager instance;

    public static synchronized CallStateManager getInstance() {
        if (instance == null) {
            instance = new CallStateManager();
        }
        return instance;
    }

    /**
     * The room of userId, or when that is empty of ownerId; null when the owner has no messaging
     * room.
     */
    public String getRoomId(String userId, String ownerId) {
        // Example: getRoomId(null, "bob") and getRoomId("", "bob") both look up bob.
        String owner = !TextUtils.isEmpty(userId) ? userId : ownerId;
        if (TextUtils.isEmpty(owner)) {
            return null;
        }
        MyRoomInfo myRoom = MyRoomManager.getInstance().getMyRoom();
        // The own room matches when its room id equals the owner id, ignoring case.
        if (myRoom != null && owner.equalsIgnoreCase(myRoom.getRoomId())) {
            return myRoom.getRoomId();
        }
        ConferenceDetail room = findDetail(owner, 1);
        return room != null ? room.getRoomId() : null;
    }

    public String resolvePeerId(String userId, String caller) {
        // Same as getRoomId, with caller as the fallback owner.
        return getRoomId(userId, caller);
    }

    public int getRoomType(String ownerId) {
        if (TextUtils.isEmpty(ownerId)) {
            return 0;
        }
        MyRoomInfo myRoom = MyRoomManager.getInstance().getMyRoom();
        if (myRoom != null && ownerId.equalsIgnoreCase(myRoom.getRoomId())) {
            return 1;
        }
        // A messaging room wins over a Webex room when the contact has both.
        if (findDetail(ownerId, 1) != null) {
            return 1;
        }
        return findDetail(ownerId, 2) != null ? 2 : 0;
    }

    /** The type of the room the call goes to. */
    public int getCallType(String peerKey) {
        // peerKey is treated as an owner id.
        return getRoomType(peerKey);
    }

    public String getWebexUrl(String userId, String ownerId) {
        // Unlike getRoomId, the user's own room is not checked here.
        ConferenceDetail room = findDetail(!TextUtils.isEmpty(userId) ? userId : ownerId, 2);
        return room != null ? room.getRoomId() : null;
    }

    /** Room calls are offered once the contact's directory entry has arrived. */
    public boolean isRoomCallEnabled(XsiContact contact) {
        // Only checks that a user id is present; it does not look for a room.
        return contact != null && !TextUtils.isEmpty(contact.getUserId());
    }

    public boolean hasConferenceBridge(XsiContact contact) {
        return contact != null && findDetail(contact.getUserId(), 3) != null;
    }

    public boolean isRoomsSupported() {
        return AppUtils.isUmsRoomsEnabled();
    }

    /** The dial-in number of the owner's conference bridge, or null. */
    public String getBridgeNumber(String ownerId) {
        ConferenceDetail bridge = findDetail(ownerId, 3);
        // SessionManager maps the detail's bridge id to a dial-in number.
        return bridge != null ? SessionManager.getBridgeNumber(bridge.getBridgeId()) : null;
    }

    private ConferenceDetail findDetail(String ownerId, int type) {
        // Gives null for an empty id, an unknown contact, or a contact without details. Otherwise
        // it gives the first detail of the type, so later details of the same type are never used.
        if (TextUtils.isEmpty(ownerId)) {
            return null;
        }
        ContactRecord contact = ContactConverter.getInstance().findContact(ownerId);
        List<ConferenceDetail> details = contact != null ? contact.getConferenceDetails() : null;
        if (details != null) {
            for (ConferenceDetail detail : details) {
                if (detail.getType() == type) {
                    return detail;
                }
            }
        }
        return null;
    }
}
