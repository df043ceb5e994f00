/*
 * Guards the notification list and the listener set with the store's lock, and getNotifications
 * returns a copy, so callers iterate a snapshot. Changes are made under the lock, and listeners
 * are then called outside it with the newest item.
 */
package org.belrito.iris.managers;

import org.belrito.iris.datamodel.NotificationItem;
import org.belrito.iris.listeners.ActivityCallbacks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The app notifications shown in the drawer and the notification layer, oldest first. Listeners
 * hear of the newest notification after every change, or null once none is left. Listeners are
 * held weakly, so a destroyed activity drops out by itself.
 */
public class NotificationStore {

    private static final NotificationStore instance = new NotificationStore();

    private final List<NotificationItem> notifications = new ArrayList<>();
    /**
     * Adding the same listener twice keeps one entry, as it is a set.
     */
    private final Set<ActivityCallbacks> listeners = Collections.newSetFromMap(new WeakHashMap<>());

    private NotificationStore() {
    }

    public static NotificationStore getInstance() {
        return instance;
    }

    public synchronized int getCount() {
        return notifications.size();
    }

    public synchronized List<NotificationItem> getNotifications() {
        return new ArrayList<>(notifications);
    }

    public synchronized void addListener(ActivityCallbacks listener) {
        listeners.add(listener);
    }

    public void addNotification(NotificationItem item) {
        synchronized (this) {
            notifications.add(item);
        }
        notifyListeners();
    }

    public void removeNotification(NotificationItem item) {
        synchronized (this) {
            notifications.remove(item);
        }
        // Listeners are told even when the item was not in the list.
        notifyListeners();
    }

    private void notifyListeners() {
        NotificationItem newest;
        List<ActivityCallbacks> targets;
        synchronized (this) {
            // Example: with [a, b] the newest is b; removing b sends a, and removing a sends null.
            // The snapshot is taken under the lock and the callbacks run outside it.
            newest = notifications.isEmpty() ? null : notifications.get(notifications.size() - 1);
            targets = new ArrayList<>(listeners);
        }
        for (ActivityCallbacks listener : targets) {
            listener.onNotificationChanged(newest);
        }
    }
}
