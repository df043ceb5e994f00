/*
 * Exposes one service-dependent switch through a shared instance, re-reading the bool resource via
 * the app context on every call, so nothing is cached.
 */
package org.belrito.iris.util;

import com.pconnect.connect.android.R;

/**
 * Features that depend on the user's service, read from the app's bool resources.
 */
public class UserFeatures {

    private static final UserFeatures instance = new UserFeatures();

    public static UserFeatures getInstance() {
        return instance;
    }

    public boolean isContactGroupsEnabled() {
        return AppUtils.getAppContext().getResources().getBoolean(R.bool.core_contact_groups_enabled);
    }
}
