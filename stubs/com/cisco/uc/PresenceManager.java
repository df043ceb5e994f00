/*
 * Stand-in for the UC library's com.cisco.uc.PresenceManager (the library cannot be had): hands each
 * presence change to the registered PresenceNotification listeners.
 *
 * Public API:
 *   static PresenceManager getInstance()
 *   void addNotification(PresenceNotification) / removeNotification(PresenceNotification)
 *   void notifyPresence(Presence)   calls onPresenceChanged on every listener
 */
package com.cisco.uc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PresenceManager {

    public interface PresenceNotification {
        void onPresenceChanged(Presence presence);
    }

    private static PresenceManager instance;

    private final List<PresenceNotification> notifications = new CopyOnWriteArrayList<>();

    public static synchronized PresenceManager getInstance() {
        if (instance == null) {
            instance = new PresenceManager();
        }
        return instance;
    }

    public void addNotification(PresenceNotification notification) {
        if (notification != null && !notifications.contains(notification)) {
            notifications.add(notification);
        }
    }

    public void removeNotification(PresenceNotification notification) {
        notifications.remove(notification);
    }

    public void notifyPresence(Presence presence) {
        for (PresenceNotification notification : notifications) {
            notification.onPresenceChanged(presence);
        }
    }
}
