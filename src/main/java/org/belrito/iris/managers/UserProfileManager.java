/*
 * Reads SessionManager's cached profile on each call, so the result is null until that cache is
 * filled and again after the session is cleared.
 */
package org.belrito.iris.managers;

import com.belrito.android.xsilibrary.core.UserProfileData;

/**
 * The signed-in user's profile, as the session holds it.
 */
public class UserProfileManager {

    private static final UserProfileManager instance = new UserProfileManager();

    public static UserProfileManager getInstance() {
        return instance;
    }

    public UserProfileData getUserProfile() {
        return SessionManager.getInstance().getUserProfile();
    }
}
