/*
 * Stand-in for the XSI library's com.belrito.android.xsilibrary.model.Contact (the library cannot be
 * had): a directory contact, by user id and display name.
 */
package com.belrito.android.xsilibrary.model;

import java.io.Serializable;

public class Contact implements Serializable {

    private final String userId;
    private final String displayName;

    public Contact(String userId, String displayName) {
        this.userId = userId;
        this.displayName = displayName;
    }

    public String getUserId() {
        return userId;
    }

    public String getDisplayName() {
        return displayName;
    }
}
