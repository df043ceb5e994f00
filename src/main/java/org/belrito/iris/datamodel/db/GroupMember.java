/*
 * Wraps one member id. DatabaseHelper saves a list of these as the ids joined one per line and
 * rebuilds them from that text.
 */
package org.belrito.iris.datamodel.db;

import java.io.Serializable;

/**
 * A member of an alias, alert or broadcast conversation.
 */
public class GroupMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String memberId;

    public GroupMember(String memberId) {
        this.memberId = memberId;
    }

    public String getMemberId() {
        return memberId;
    }
}
