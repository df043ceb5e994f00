/*
 * Stand-in for the library's com.belrito.android.common.data.MessageRef (the library cannot be had):
 * a reference to a stored message, by its message id and the conversation (window) it belongs to.
 */
package com.belrito.android.common.data;

public class MessageRef {

    private final String msgId;
    private final String windowId;

    public MessageRef(String msgId, String windowId) {
        this.msgId = msgId;
        this.windowId = windowId;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getWindowId() {
        return windowId;
    }
}
