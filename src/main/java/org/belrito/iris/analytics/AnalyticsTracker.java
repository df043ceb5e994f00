/*
 * Writes screen and event records to AppLog under one tag, one line each in the form "name:
 * value", with the call source in brackets when one is set. A single instance, created eagerly,
 * serves every caller, and getTracker and getChatEvents return that same instance. All public
 * methods are synchronized, so currentScreen and callSource, which record reads, change only under
 * the instance lock.
 */
package org.belrito.iris.analytics;

import com.belrito.android.logging.AppLog;

/**
 * Usage analytics. No analytics service is connected, so screens and events go to the log.
 */
public class AnalyticsTracker {

    private static final String TAG = "AnalyticsTracker";
    private static final AnalyticsTracker instance = new AnalyticsTracker();

    private String currentScreen;
    private String callSource;

    public static AnalyticsTracker getInstance() {
        return instance;
    }

    /**
     * Events are sent through the tracker itself.
     */
    public AnalyticsTracker getTracker() {
        return this;
    }

    public AnalyticsTracker getChatEvents() {
        return this;
    }

    public synchronized void trackScreen(String screenName) {
        currentScreen = screenName;
        record("screen", screenName);
    }

    /**
     * A call event from the current screen; a null name stands for the screen itself.
     */
    public synchronized void trackEvent(String name) {
        // After trackScreen("Dialer"), trackEvent(null) logs "event: Dialer"; before any screen it
        // logs "event: null".
        record("event", name != null ? name : currentScreen);
    }

    public synchronized void trackEvent(String name, String value) {
        record(name, value);
    }

    public synchronized void sendEvent(String name) {
        record("event", name);
    }

    public synchronized void sendEvent(String category, String action) {
        record(category, action);
    }

    public synchronized void setCallSource(String source) {
        callSource = source;
    }

    public synchronized void trackChatDeleted(String chatType, int count) {
        record("chat deleted", chatType + " " + count);
    }

    public synchronized void trackMessageSent(String chatType, int members) {
        record("message sent", chatType + " " + members);
    }

    public synchronized void reset() {
        // Afterwards lines carry no source suffix, and trackEvent(null) records null.
        currentScreen = null;
        callSource = null;
    }

    private void record(String name, String value) {
        // Called only from synchronized methods, so callSource is read under the lock. With source
        // "dialpad", sendEvent("call") logs "event: call (dialpad)".
        AppLog.debug(TAG, name + ": " + value + (callSource != null ? " (" + callSource + ")" : ""));
    }
}
