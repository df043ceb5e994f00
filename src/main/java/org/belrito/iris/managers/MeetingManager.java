/*
 * Singleton with no state: getInstance returns the one eagerly made instance, and clear() has an
 * empty body, so any number of calls changes nothing.
 */
package org.belrito.iris.managers;

/**
 * The meeting links of the session, which sign-out clears. Nothing in this app records a meeting
 * link, so there is nothing to keep and nothing for clear() to drop.
 */
public class MeetingManager {

    private static final MeetingManager instance = new MeetingManager();

    private MeetingManager() {
    }

    public static MeetingManager getInstance() {
        return instance;
    }

    public void clear() {
    }
}
