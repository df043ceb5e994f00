/*
 * Stand-in for the library's com.belrito.android.common.support.ServerCapabilities (the library cannot
 * be had). Contacts are observed exactly when contact sync is on, which is when the home activity
 * registers its contacts observer.
 */
package com.belrito.android.common.support;

import org.belrito.iris.util.FeatureConfig;

public class ServerCapabilities {

    public static boolean canObserveContacts() {
        return FeatureConfig.isContactSyncEnabled();
    }
}
