/*
 * Stand-in for the XSI library's com.belrito.android.xsilibrary.conference.ConferenceParticipant (the
 * library cannot be had): one remote party of a call, by number and, when known, display name.
 */
package com.belrito.android.xsilibrary.conference;

import java.io.Serializable;

public class ConferenceParticipant implements Serializable {

    private final String number;
    private final String displayName;

    public ConferenceParticipant(String number, String displayName) {
        this.number = number;
        this.displayName = displayName;
    }

    public String getNumber() {
        return number;
    }

    public String getDisplayName() {
        return displayName;
    }
}
