/*
 * Stand-in for the calling library's com.belrito.android.common.config.UcConfiguration (the library
 * cannot be had): the UC settings that decide the meeting-invite menu. Built by whoever knows them
 * (the app's call controller), e.g. from the config details and the user's own room.
 */
package com.belrito.android.common.config;

public class UcConfiguration {

    private final boolean meetingInviteEnabled;
    private final String guestJoinUrl;

    public UcConfiguration(boolean meetingInviteEnabled, String guestJoinUrl) {
        this.meetingInviteEnabled = meetingInviteEnabled;
        this.guestJoinUrl = guestJoinUrl;
    }

    public boolean isMeetingInviteEnabled() {
        return meetingInviteEnabled;
    }

    public String getGuestJoinUrl() {
        return guestJoinUrl;
    }
}
