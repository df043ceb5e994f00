package org.belrito.iris.items;

/**
 * A row of a conversation. Messages (MessageBean) are chat items; ChatAdapter shows any other
 * item as an information row with its text.
 */
public interface ChatItem {
}
