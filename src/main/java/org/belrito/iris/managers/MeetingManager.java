package org.belrito.iris.managers;

import java.util.HashMap;
import java.util.Map;

/**
 * The meeting links known to this session, by meeting id; cleared on sign-out.
 */
public class MeetingManager {

    private static final MeetingManager instance = new MeetingManager();

    private final Map<String, String> meetings = new HashMap<>();

    private MeetingManager() {
    }

    public static MeetingManager getInstance() {
        return instance;
    }

    public synchronized void clear() {
        meetings.clear();
    }
}
