/*
 * Records each placed call with its number, type and wall-clock time, in a lazily created
 * singleton whose methods share the instance lock.
 */
package org.belrito.iris.managers;

import java.util.ArrayList;
import java.util.List;

/**
 * The calls placed from this device in the session, newest last; dropped at sign-out.
 */
public class CallHistoryManager {

    private static CallHistoryManager instance;

    private final List<CallRecord> calls = new ArrayList<>();

    public static synchronized CallHistoryManager getInstance() {
        if (instance == null) {
            instance = new CallHistoryManager();
        }
        return instance;
    }

    public synchronized void addCall(String number, int type) {
        // The list has no limit and grows until clear; the time is taken when the call is
        // recorded, not when it connects.
        calls.add(new CallRecord(number, type, System.currentTimeMillis()));
    }

    public synchronized void clear() {
        calls.clear();
    }

    public static class CallRecord {
        public final String number;
        public final int type;
        public final long time;

        CallRecord(String number, int type, long time) {
            this.number = number;
            this.type = type;
            this.time = time;
        }
    }
}
