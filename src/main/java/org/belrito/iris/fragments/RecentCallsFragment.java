/*
 * A titled screen whose refresh, reloadCalls and onRefresh methods all end in refreshCalls, which
 * at present only logs. clearSelection and onDetailClosed clear the selected state of the screen's
 * root view.
 */
package org.belrito.iris.fragments;

import com.belrito.android.logging.AppLog;
import com.pconnect.connect.android.R;

/**
 * The recent calls screen, also the landing page of the recent calls target type.
 */
public class RecentCallsFragment extends StateAwareFragment {

    public static final String TAG = "RecentCallsFragment";

    public RecentCallsFragment() {
        super(R.string.screens_title_recent_calls);
    }

    public void refreshCalls() {
        AppLog.debug(TAG, "Refreshing recent calls");
    }

    public void refresh() {
        refreshCalls();
    }

    public void reloadCalls() {
        refreshCalls();
    }

    public void onRefresh() {
        refreshCalls();
    }

    public void clearSelection() {
        // getView is null before the view is created and after it is destroyed; in that case there
        // is nothing to clear.
        if (getView() != null) {
            getView().setSelected(false);
        }
    }

    /**
     * Told when the detail screen next to the list closes; the selection goes with it.
     */
    public void onDetailClosed(boolean closed) {
        // With false the selection is kept.
        if (closed) {
            clearSelection();
        }
    }
}
