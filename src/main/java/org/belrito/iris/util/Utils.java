/*
 * Thin static helpers that mostly forward to AppUtils or read bool resources through the app
 * context, plus starting or stopping the chat head service and hiding the soft keyboard. None
 * keeps state; each call reads its source again.
 */
package org.belrito.iris.util;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.pconnect.connect.android.R;

import org.belrito.iris.push.IMHeadService;

/**
 * Screen and configuration helpers.
 */
public class Utils {

    /**
     * Shows or hides the chat head, which stands in for the app while it is in the background.
     */
    public static void updateChatHead(Context context, boolean show) {
        Intent intent = new Intent(context, IMHeadService.class);
        // Callers may toggle repeatedly: stopService on a stopped service does nothing, and
        // startService on a running one delivers the intent again rather than creating a second
        // instance.
        if (show) {
            context.startService(intent);
        } else {
            context.stopService(intent);
        }
    }

    public static void hideProgressDialog() {
        AppUtils.hideProgress();
    }

    public static void openUrl(String url) {
        AppUtils.openUrl(url);
    }

    public static ConfigDetailsBean getConfigDetailsBean() {
        return AppUtils.getConfigDetails();
    }

    /**
     * Phones have a layout of their own for landscape.
     */
    public static boolean isLandscapeLayoutEnabled() {
        return AppUtils.getAppContext().getResources().getBoolean(R.bool.core_landscape_layout_enabled);
    }

    public static boolean isSinglePaneLayout() {
        // Single pane is just the negation of AppUtils.isTwoPaneLayout, so the two never disagree.
        return !AppUtils.isTwoPaneLayout();
    }

    public static void hideSoftKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the view's window token, so nothing is hidden if the view is detached; flag 0
            // hides the keyboard however it was opened.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean isVoicemailEnabled() {
        return AppUtils.isVoicemailEnabled();
    }

    /**
     * Pulling a call from another device is not allowed for the user.
     */
    public static boolean isCallPullRestricted() {
        return AppUtils.getAppContext().getResources().getBoolean(R.bool.core_call_pull_restricted);
    }
}
