/*
 * Stand-in for the messaging server library's model com.belrito.android.umslibrary.model.JID (the
 * library cannot be had): a messaging address. Two JIDs are equal when their ids are, ignoring case,
 * as messaging addresses are.
 */
package com.belrito.android.umslibrary.model;

import java.io.Serializable;
import java.util.Locale;

public class JID implements Serializable {

    private final String id;

    public JID(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JID && (id == null ? ((JID) o).id == null : id.equalsIgnoreCase(((JID) o).id));
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
