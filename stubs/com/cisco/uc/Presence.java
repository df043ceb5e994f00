/*
 * Stand-in for the UC library's com.cisco.uc.Presence (the library cannot be had): a presence change
 * of one user, by user id, show value ("available", "away", "dnd", ...; null for offline) and status text.
 */
package com.cisco.uc;

public class Presence {

    private final String jid;
    private final String show;
    private final String status;

    public Presence(String jid, String show, String status) {
        this.jid = jid;
        this.show = show;
        this.status = status;
    }

    public String getJid() {
        return jid;
    }

    public String getShow() {
        return show;
    }

    public String getStatus() {
        return status;
    }
}
