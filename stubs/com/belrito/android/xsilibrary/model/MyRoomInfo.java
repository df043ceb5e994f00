/*
 * Stand-in for the XSI library's com.belrito.android.xsilibrary.model.MyRoomInfo (the library cannot
 * be had): the user's own meeting room, its id (the user id), its name and the link guests join by.
 */
package com.belrito.android.xsilibrary.model;

import java.io.Serializable;

public class MyRoomInfo implements Serializable {

    private final String roomId;
    private final String roomName;
    private final String guestJoinUrl;

    public MyRoomInfo(String roomId, String roomName, String guestJoinUrl) {
        this.roomId = roomId;
        this.roomName = roomName;
        this.guestJoinUrl = guestJoinUrl;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getRoomName() {
        return roomName;
    }

    public String getGuestJoinUrl() {
        return guestJoinUrl;
    }
}
