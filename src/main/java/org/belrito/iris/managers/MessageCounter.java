/*
 * Reads the count anew on every call by asking MessageStore for unread received messages across
 * all windows; nothing is cached here.
 */
package org.belrito.iris.managers;

/**
 * Unread message count shown on the navigation icon.
 */
public class MessageCounter {

    private static final MessageCounter instance = new MessageCounter();

    private MessageCounter() {
    }

    public static MessageCounter getInstance() {
        return instance;
    }

    public int getUnreadCount() {
        return MessageStore.getInstance().getUnreadCount();
    }
}
