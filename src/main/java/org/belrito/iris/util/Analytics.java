/*
 * Turns the current CallSettings into one AnalyticsTracker event.
 */
package org.belrito.iris.util;

import com.belrito.android.common.calls.CallSettings;

import org.belrito.iris.analytics.AnalyticsTracker;

/**
 * Analytics records built from app state.
 */
public class Analytics {

    /**
     * Records the user's call settings as they stand.
     */
    public static void record(CallSettings settings) {
        // Null settings send nothing. Otherwise a "Settings" event carries the outgoing call
        // option as text.
        if (settings != null) {
            AnalyticsTracker.getInstance().sendEvent("Settings",
                    "outgoing call option " + settings.getOutgoingCallOption());
        }
    }
}
