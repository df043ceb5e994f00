/*
 * Pairs a group name with its member records, both fixed at construction. The list is stored and
 * returned as given, so changes made through it show in the group.
 */
package org.belrito.iris.datamodel.db;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A named contact group and its members.
 */
public class GroupData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final ArrayList<ContactRecord> members;

    public GroupData(String name, ArrayList<ContactRecord> members) {
        this.name = name;
        this.members = members;
    }

    public String getName() {
        return name;
    }

    public ArrayList<ContactRecord> getMembers() {
        return members;
    }
}
