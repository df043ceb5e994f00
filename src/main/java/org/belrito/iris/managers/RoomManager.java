/*
 * Answers the drawer's room questions by reading CallStateManager, MyRoomManager and
 * NetworkChecker on every call. Nothing is cached, so the results follow those managers as they
 * change.
 */
package org.belrito.iris.managers;

import com.belrito.android.xsilibrary.model.Contact;

import org.belrito.iris.database.DatabaseHelper;
import org.belrito.iris.http.ApiClient;

/**
 * The signed-in user's own room, for the room header of the drawer. Room states follow the room
 * types: 1 a messaging room (join, leave and call), 2 a Webex room (join only), others no room.
 */
public class RoomManager {

    private static final RoomManager instance = new RoomManager();

    private RoomManager() {
    }

    public static RoomManager getInstance() {
        return instance;
    }

    /**
     * The contact is the user's own (ContactManager.getCurrentContact()) and may not be loaded
     * yet, so the room is looked up by the user's own id.
     */
    public int getRoomState(Contact contact) {
        // ApiClient's user id is null before messaging sign-in, and the state then depends on what
        // CallStateManager returns for a null id.
        return CallStateManager.getInstance().getRoomType(ApiClient.getInstance().getUserId());
    }

    public boolean isCallRoomEnabled() {
        // Room support is decided by CallStateManager alone.
        return CallStateManager.getInstance().isRoomsSupported();
    }

    /** The own room can be called when it has been loaded. */
    public boolean isRoomCallAvailable(Contact contact) {
        return MyRoomManager.getInstance().getMyRoom() != null;
    }

    public String getRoomId(String userId, String impId) {
        // Both ids go to CallStateManager as given.
        return CallStateManager.getInstance().getRoomId(userId, impId);
    }

    /** A known contact is reachable while the device is online. */
    public boolean isContactReachable(Contact contact) {
        // The null check runs first, so a missing contact is unreachable without a network query.
        // Connectivity is checked with the context that DatabaseHelper holds.
        return contact != null
                && NetworkChecker.getInstance().isConnected(DatabaseHelper.getInstance().getContext());
    }
}
