/*
 * Holds one side-drawer entry: fixed resource ids for title and icon, plus settable subtitle,
 * group, enabled, checked and link state. Lists find entries through equals and hashCode, so those
 * two must stay consistent.
 */
package org.belrito.iris.datamodel;

import com.belrito.android.umslibrary.model.LinkBean;

/**
 * One entry of the side drawer, built from a slider array: its id, title string and icon
 * drawable. Two entries are equal when their ids (and links) are equal, so an entry built with only
 * an id finds the stored one through indexOf, contains, remove and set.
 */
public class MenuEntry {

    /**
     * Final, so the part of an entry's identity that equals relies on cannot change while the
     * entry sits in a list or a hash set.
     */
    private final int id;
    private final int title;
    private final int icon;
    private int subtitle;
    private int actionHint;
    private int groupId;
    /**
     * New entries start enabled and unchecked.
     */
    private boolean enabled = true;
    private boolean checked;
    private LinkBean.Link link;

    public MenuEntry(int id, int title, int icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns the same value as getId.
     */
    public int getActionId() {
        return id;
    }

    public int getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public int getSubtitle() {
        return subtitle;
    }

    /**
     * A string resource shown under the title; 0 shows none.
     */
    public void setSubtitle(int subtitle) {
        this.subtitle = subtitle;
    }

    public void setActionHint(int actionHint) {
        this.actionHint = actionHint;
    }

    /**
     * The id of the group header entry this entry belongs to; 0 for none.
     */
    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Same state as checked: the switch of the entry is on.
     */
    public void setSelected(boolean selected) {
        this.checked = selected;
    }

    public LinkBean.Link getLink() {
        return link;
    }

    public void setLink(LinkBean.Link link) {
        this.link = link;
    }

    /**
     * The link is compared by reference. An entry built with only an id therefore matches a stored
     * entry with that id only when the stored link is null.
     */
    @Override
    public boolean equals(Object o) {
        // Direct web links share one id and differ by their link.
        return o instanceof MenuEntry && ((MenuEntry) o).id == id && ((MenuEntry) o).link == link;
    }

    /**
     * Only the id is hashed. Equal entries always share an id, and entries with the same id but
     * different links just share a bucket.
     */
    @Override
    public int hashCode() {
        return id;
    }
}
