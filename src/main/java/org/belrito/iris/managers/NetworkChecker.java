/*
 * Answers connectivity questions from the active NetworkInfo, through one ConnectivityManager
 * taken from the application context on first use and kept until clear(). isOnline and
 * isNetworkAvailable give the same answer as isConnected.
 */
package org.belrito.iris.managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device has a usable network.
 */
public class NetworkChecker {

    private static final NetworkChecker instance = new NetworkChecker();

    private ConnectivityManager connectivityManager;

    public static NetworkChecker getInstance() {
        return instance;
    }

    public static NetworkInfo getActiveNetworkInfo(Context context) {
        // A static entry that still goes through the singleton, so the cached service is shared
        // with the instance methods.
        return getInstance().getConnectivityManager(context).getActiveNetworkInfo();
    }

    public boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public boolean isOnline(Context context) {
        return isConnected(context);
    }

    public boolean isNetworkAvailable(Context context) {
        return isConnected(context);
    }

    public boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // True only for a connected active network of type Wi-Fi; a connected mobile network
        // answers false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Drops the system service held since the first check.
     */
    public synchronized void clear() {
        connectivityManager = null;
    }

    private synchronized ConnectivityManager getConnectivityManager(Context context) {
        if (connectivityManager == null) {
            // The application context is used so the held service does not keep an activity alive.
            connectivityManager = (ConnectivityManager) context.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager;
    }
}
