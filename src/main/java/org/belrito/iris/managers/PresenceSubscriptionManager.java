/*
 * Holds no state, so clear() has no effect whenever sign-out calls it, and the eager static
 * instance is the only one.
 */
package org.belrito.iris.managers;

/**
 * The presence subscriptions of the session, which sign-out clears. Presence reaches the app through
 * PresenceManager's listeners without subscriptions, so there is nothing to keep and nothing for
 * clear() to drop.
 */
public class PresenceSubscriptionManager {

    private static final PresenceSubscriptionManager instance = new PresenceSubscriptionManager();

    /**
     * The private constructor keeps the static instance the only one.
     */
    private PresenceSubscriptionManager() {
    }

    public static PresenceSubscriptionManager getInstance() {
        return instance;
    }

    public void clear() {
    }
}
