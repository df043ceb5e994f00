/*
 * Stand-in for the messaging server library's model com.belrito.android.umslibrary.model.MUCParticipant
 * (the library cannot be had): a participant of a group chat room, known by its room nickname. Guests
 * join rooms with a nickname that starts with "guest-"; signed-in users use their user id.
 */
package com.belrito.android.umslibrary.model;

import java.util.Locale;

public class MUCParticipant {

    public static final String GUEST_PREFIX = "guest-";

    private String nickname;

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public boolean isGuest() {
        return nickname != null && nickname.toLowerCase(Locale.ROOT).startsWith(GUEST_PREFIX);
    }
}
