/*
 * Stand-in for the XSI library's com.belrito.android.xsilibrary.model.ContactInfo (the library cannot
 * be had): a user as seen by the session, by user id and the id of the session.
 */
package com.belrito.android.xsilibrary.model;

import java.io.Serializable;

public class ContactInfo implements Serializable {

    private final String userId;
    private final String sessionId;

    public ContactInfo(String userId, String sessionId) {
        this.userId = userId;
        this.sessionId = sessionId;
    }

    public String getUserId() {
        return userId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
