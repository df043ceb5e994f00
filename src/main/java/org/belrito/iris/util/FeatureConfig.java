/*
 * Reports two build-time switches by re-reading bool resources through the app context on every
 * call, so nothing is cached; contact sync is static, chat goes through the shared instance.
 */
package org.belrito.iris.util;

import com.pconnect.connect.android.R;

/**
 * Feature switches of this build, read from the app's bool resources.
 */
public class FeatureConfig {

    private static final FeatureConfig instance = new FeatureConfig();

    public static FeatureConfig getInstance() {
        return instance;
    }

    public static boolean isContactSyncEnabled() {
        return AppUtils.getAppContext().getResources().getBoolean(R.bool.core_contact_sync_enabled);
    }

    public boolean isChatEnabled() {
        return AppUtils.getAppContext().getResources().getBoolean(R.bool.core_chat_enabled);
    }
}
