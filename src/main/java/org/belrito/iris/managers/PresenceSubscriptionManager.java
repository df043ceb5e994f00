package org.belrito.iris.managers;

import java.util.HashSet;
import java.util.Set;

/**
 * The contacts whose presence this session has subscribed to; cleared on sign-out.
 */
public class PresenceSubscriptionManager {

    private static final PresenceSubscriptionManager instance = new PresenceSubscriptionManager();

    private final Set<String> subscriptions = new HashSet<>();

    private PresenceSubscriptionManager() {
    }

    public static PresenceSubscriptionManager getInstance() {
        return instance;
    }

    public synchronized void clear() {
        subscriptions.clear();
    }
}
