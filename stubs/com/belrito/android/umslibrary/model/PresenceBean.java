/*
 * Stand-in for the messaging server library's model com.belrito.android.umslibrary.model.PresenceBean
 * (the library cannot be had): a user's presence, its show value ("available", "away", "dnd", ...;
 * empty or null means offline), an optional status text, and whose it is.
 */
package com.belrito.android.umslibrary.model;

import java.io.Serializable;

public class PresenceBean implements Serializable {

    public enum Status {
        PRESENCE_AVAILABLE,
        PRESENCE_AWAY,
        PRESENCE_DND,
        PRESENCE_OFFLINE,
        PRESENCE_PENDING
    }

    private final String showValue;
    private String jid;
    private String statusText;

    public PresenceBean(String showValue) {
        this.showValue = showValue;
    }

    public String getShowValue() {
        return showValue;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }
}
