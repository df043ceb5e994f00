/*
 * On network reconnection, asks ApiClient for new messages, but only when ApiClient reports a
 * signed-in user id.
 */
package org.belrito.iris.managers;

import org.belrito.iris.http.ApiClient;

/**
 * Picks up where the app left off when the network comes back.
 */
public class ReconnectManager {

    private static final ReconnectManager instance = new ReconnectManager();

    public static ReconnectManager getInstance() {
        return instance;
    }

    /**
     * Messages sent to the user while offline are fetched once signed in.
     */
    public void onNetworkConnected() {
        // A null user id means there is no messaging sign-in yet, so the fetch is skipped.
        if (ApiClient.getInstance().getUserId() != null) {
            ApiClient.getInstance().fetchNewMessages();
        }
    }
}
