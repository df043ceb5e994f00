/*
 * Stand-in for the sign-in library's com.belrito.android.common.navigation.LoginLauncher (the library
 * cannot be had): opens the sign-in screen, passing on any sign-out reason.
 */
package com.belrito.android.common.navigation;

import android.content.Context;

import com.belrito.android.common.account.SignOutHelper;

public class LoginLauncher {

    private static LoginLauncher instance;

    public static synchronized LoginLauncher getInstance() {
        if (instance == null) {
            instance = new LoginLauncher();
        }
        return instance;
    }

    public void launchLogin(Context context) {
        SignOutHelper.getInstance().launchLogin(context);
    }
}
