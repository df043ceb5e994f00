/*
 * Runs on its own thread: it reads the active notifications, takes each one's text or else its
 * title, and adds an item to NotificationStore unless one with the same id and message is already
 * listed. Because a match needs both, a notification whose text changed is stored again beside the
 * old item.
 */
package org.belrito.iris.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import org.belrito.iris.datamodel.NotificationItem;
import org.belrito.iris.managers.NotificationStore;

/**
 * Looks up the app's notifications in the system's notification area and adds the ones the app
 * does not list yet to its notification store. The notification id becomes the item type.
 */
public class SystemNotificationQuery {

    private final Context context;

    public SystemNotificationQuery(Context context) {
        // The application context is kept so the worker thread does not hold on to a passed-in
        // activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Runs the query on a background thread.
     */
    public void execute() {
        new Thread(this::query, "SystemNotificationQuery").start();
    }

    private void query() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        for (StatusBarNotification sbn : manager.getActiveNotifications()) {
            CharSequence text = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
            if (TextUtils.isEmpty(text)) {
                text = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
            }
            // Example: id 7 with text "Missed call" already listed is skipped, while id 7 with "2
            // missed calls" is added.
            if (!TextUtils.isEmpty(text) && !isListed(sbn.getId(), text.toString())) {
                NotificationStore.getInstance().addNotification(new NotificationItem(sbn.getId(), text.toString()));
            }
        }
    }

    private static boolean isListed(int type, String message) {
        for (NotificationItem item : NotificationStore.getInstance().getNotifications()) {
            if (item.getType() == type && message.equals(item.getMessage())) {
                return true;
            }
        }
        return false;
    }
}
