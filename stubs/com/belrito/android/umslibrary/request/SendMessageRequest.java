/*
 * Stand-in for the messaging server library's com.belrito.android.umslibrary.request.SendMessageRequest
 * (the library cannot be had): the request that carries one message to the messaging server.
 */
package com.belrito.android.umslibrary.request;

import org.belrito.iris.datamodel.db.MessageBean;

public class SendMessageRequest {

    private MessageBean message;

    public MessageBean getMessage() {
        return message;
    }

    public void setMessage(MessageBean message) {
        this.message = message;
    }
}
