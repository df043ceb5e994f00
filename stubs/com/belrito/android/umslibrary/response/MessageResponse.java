/*
 * Stand-in for the messaging server library's com.belrito.android.umslibrary.response.MessageResponse
 * (the library cannot be had): the messages the messaging server answers with (the stored message
 * after a send, or the messages delivered on a fetch).
 */
package com.belrito.android.umslibrary.response;

import org.belrito.iris.datamodel.db.MessageBean;

import java.util.List;

public class MessageResponse {

    private final List<MessageBean> messages;

    public MessageResponse(List<MessageBean> messages) {
        this.messages = messages;
    }

    public List<MessageBean> getMessages() {
        return messages;
    }
}
