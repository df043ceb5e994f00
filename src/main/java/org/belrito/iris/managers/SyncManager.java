/*
 * On refresh, asks ApiClient for new messages when the build enables messaging. Reports the hub
 * switch from a boolean resource.
 */
package org.belrito.iris.managers;

import com.pconnect.connect.android.R;

import org.belrito.iris.http.ApiClient;
import org.belrito.iris.util.AppUtils;

/**
 * Keeps the app's data in step with the servers when the app comes back.
 */
public class SyncManager {

    private static final SyncManager instance = new SyncManager();

    public static SyncManager getInstance() {
        return instance;
    }

    /**
     * Fetches the messages that arrived while the app was away.
     */
    public void refresh() {
        // The messaging switch is a build resource, so builds without messaging never contact the
        // message fetch here.
        if (AppUtils.isMessagingEnabled()) {
            ApiClient.getInstance().fetchNewMessages();
        }
    }

    /**
     * Whether the server offers the hub (shared content).
     */
    public boolean isHubEnabled() {
        // Read from a boolean resource, so the value is fixed for the installed app and
        // configuration.
        return AppUtils.getAppContext().getResources().getBoolean(R.bool.core_hub_enabled);
    }
}
