/*
 * Declares the one notification-change callback the home screen implements; item is null once no
 * notification remains.
 */
package org.belrito.iris.listeners;

import org.belrito.iris.datamodel.NotificationItem;

/**
 * Callbacks the home screen receives from the app. It registers itself with the notification
 * store, which reports the newest notification, or null once there is none.
 */
public interface ActivityCallbacks {

    void onNotificationChanged(NotificationItem item);
}
