/*
 * A mutable message bean whose fields map one to one onto DatabaseHelper's columns, except the JID
 * recipient list, which is kept only in memory. The copy constructor gives a separate bean with
 * its own lists, so a screen can change the copy's fields without touching the original.
 */
package org.belrito.iris.datamodel.db;

import com.belrito.android.umslibrary.model.JID;

import org.belrito.iris.items.ChatItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One chat message. A conversation is the set of messages sharing a window id; the conversation
 * screens pass a message of the conversation around (in Bundles, hence Serializable).
 * notificationState 2 means read.
 */
public class MessageBean implements ChatItem, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primary key of the messages table: saving a bean whose id is already stored updates that
     * row.
     */
    private String msgId;
    /**
     * getConversations groups messages by this value, and getRoomMessages matches it against a
     * room id.
     */
    private String windowId;
    private String type;
    private String customType;
    /**
     * Stored in the sender column.
     */
    private String from;
    /**
     * Stored in the recipient column.
     */
    private String to;
    private String contactId;
    private String domain;
    private String lang;
    private String body;
    private String participant;
    private String guestFirst;
    private String guestLast;
    private List<GroupMember> memberList;
    /**
     * DatabaseHelper does not save this, so it is null on every bean loaded from the database.
     */
    private ArrayList<JID> members;
    /**
     * Every query sorts by this value; the order between messages with equal values is not fixed.
     */
    private long createdTs;
    /**
     * Stored as 1 or 0; only beans with false are counted as unread.
     */
    private boolean isSender;
    /**
     * saveMessage treats 0 as no state and keeps the stored value. Any state other than 2 counts
     * as unread on a received message.
     */
    private int notificationState;
    private boolean failed;

    public MessageBean() {
    }

    /**
     * Lists are copied into new ArrayLists, but their GroupMember and JID elements are shared; a
     * null list stays null.
     */
    public MessageBean(MessageBean other) {
        msgId = other.msgId;
        windowId = other.windowId;
        type = other.type;
        customType = other.customType;
        from = other.from;
        to = other.to;
        contactId = other.contactId;
        domain = other.domain;
        lang = other.lang;
        body = other.body;
        participant = other.participant;
        guestFirst = other.guestFirst;
        guestLast = other.guestLast;
        memberList = other.memberList == null ? null : new ArrayList<>(other.memberList);
        members = other.members == null ? null : new ArrayList<>(other.members);
        createdTs = other.createdTs;
        isSender = other.isSender;
        notificationState = other.notificationState;
        failed = other.failed;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getWindowId() {
        return windowId;
    }

    public void setWindowId(String windowId) {
        this.windowId = windowId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCustomType() {
        return customType;
    }

    public void setCustomType(String customType) {
        this.customType = customType;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /** The nickname of the sender inside a group chat room. */
    public String getParticipant() {
        return participant;
    }

    public void setParticipant(String participant) {
        this.participant = participant;
    }

    public String getGuestFirst() {
        return guestFirst;
    }

    public void setGuestFirst(String guestFirst) {
        this.guestFirst = guestFirst;
    }

    public String getGuestLast() {
        return guestLast;
    }

    public void setGuestLast(String guestLast) {
        this.guestLast = guestLast;
    }

    /** Members of an alias, alert or broadcast conversation. */
    public List<GroupMember> getMemberList() {
        return memberList;
    }

    /**
     * Stores the list as given; DatabaseHelper saves only each member's id.
     */
    public void setMemberList(List<GroupMember> memberList) {
        this.memberList = memberList;
    }

    /** Recipients of an outgoing alias, alert or broadcast message. */
    public List<JID> getMembers() {
        return members;
    }

    public void setMembers(ArrayList<JID> members) {
        this.members = members;
    }

    public long getCreatedTs() {
        return createdTs;
    }

    public void setCreatedTs(long createdTs) {
        this.createdTs = createdTs;
    }

    public boolean isSender() {
        return isSender;
    }

    public void setIsSender(boolean isSender) {
        this.isSender = isSender;
    }

    public int getNotificationState() {
        return notificationState;
    }

    public void setNotificationState(int notificationState) {
        this.notificationState = notificationState;
    }

    /**
     * True for a sent message that the server did not accept.
     */
    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }
}
