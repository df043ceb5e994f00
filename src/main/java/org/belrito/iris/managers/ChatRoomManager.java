/*
 * An eager singleton with one question, whether a room is joined, which IntentRouter's active-room
 * check answers.
 */
package org.belrito.iris.managers;

/**
 * Chat room membership, as IntentRouter tracks the joined rooms.
 */
public class ChatRoomManager {

    private static final ChatRoomManager instance = new ChatRoomManager();

    private ChatRoomManager() {
    }

    public static ChatRoomManager getInstance() {
        return instance;
    }

    public boolean isInRoom(String roomId) {
        return IntentRouter.getInstance().isRoomActive(roomId);
    }
}
