/*
 * A StateAwareFragment base whose onRefresh hands off to refresh, which here only logs. Overriding
 * refresh therefore changes what both entry points do.
 */
package org.belrito.iris.ui;

import com.belrito.android.logging.AppLog;

import org.belrito.iris.fragments.StateAwareFragment;

/**
 * A screen whose content can be reloaded on request. The voicemail screen is one, and it is
 * registered under this TAG.
 */
public class RefreshableFragment extends StateAwareFragment {

    public static final String TAG = "RefreshableFragment";

    public RefreshableFragment() {
        super();
    }

    protected RefreshableFragment(int titleRes) {
        super(titleRes);
    }

    public void onRefresh() {
        refresh();
    }

    public void refresh() {
        // getClass() gives the runtime class, so the log names the concrete screen rather than
        // this base.
        AppLog.debug(TAG, "Refreshing " + getClass().getSimpleName());
    }
}
