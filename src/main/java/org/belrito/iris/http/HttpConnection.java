/*
 * Hands out one lazily built OkHttp client with 30-second connect and read timeouts, and empties
 * that client's connection pool when the network changes.
 */
package org.belrito.iris.http;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The HTTP client the app shares for its web requests.
 */
public class HttpConnection {

    private static OkHttpClient client;

    public static synchronized OkHttpClient getClient() {
        // Built on first use; the synchronized method keeps two threads from each building their
        // own client.
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    /**
     * Connections opened on the network that went away cannot be reused, so the pool is emptied.
     */
    public static synchronized void onNetworkConnected() {
        if (client != null) {
            client.connectionPool().evictAll();
        }
    }
}
