/*
 * Holds an event type code and its message text, both fixed in the constructor and only read
 * afterwards. The type decides how the item is shown.
 */
package org.belrito.iris.datamodel;

/**
 * A notification shown in the notification layer and the drawer header. The type tells which
 * event it reports (for example 1012 or 1018, which show the close image).
 */
public class NotificationItem {

    private final int type;
    private final String message;

    public NotificationItem(int type, String message) {
        this.type = type;
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
