/*
 * Stand-in for the sign-in library's com.belrito.android.common.account.SignOutHelper (the library
 * cannot be had). It remembers why the user is signed out (1 = signed out, 2 = account disabled) and
 * opens the sign-in screen, which tells the user that reason once.
 */
package com.belrito.android.common.account;

import android.content.Context;
import android.content.Intent;

import com.belrito.android.common.navigation.LoginActivity;

public class SignOutHelper {

    private static SignOutHelper instance;

    private int signOutReason;

    public static synchronized SignOutHelper getInstance() {
        if (instance == null) {
            instance = new SignOutHelper();
        }
        return instance;
    }

    public void setSignOutReason(int reason) {
        signOutReason = reason;
    }

    public void launchLogin(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(LoginActivity.EXTRA_SIGN_OUT_REASON, signOutReason);
        signOutReason = 0;
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
