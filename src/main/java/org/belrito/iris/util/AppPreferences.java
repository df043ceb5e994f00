/*
 * Wraps the default SharedPreferences in a lazily created singleton and exposes static getters and
 * setters that reach it through prefs(). Writes use apply(), so the in-memory values change at
 * once and reach disk in the background. Several methods are other names for the same read or
 * write, and a few bind fixed keys such as the token expiry, the upgrade check time and the phone
 * number.
 */
package org.belrito.iris.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's stored settings, kept in the default SharedPreferences. The saved account lives in the
 * same file under "server", "username" and "password".
 */
public class AppPreferences {

    /**
     * Created by the first getInstance from AppUtils' application context, so AppUtils.init must
     * have run before any preference is touched.
     */
    private static AppPreferences instance;

    private final SharedPreferences preferences;

    private AppPreferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Synchronized so that two first callers on different threads still create one instance.
     */
    public static synchronized AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences(AppUtils.getAppContext());
        }
        return instance;
    }

    private static SharedPreferences prefs() {
        return getInstance().preferences;
    }

    /**
     * Opens the preferences ahead of the first read or write.
     */
    public static void ensureLoaded() {
        getInstance();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        // apply() returns before the write reaches disk, but a read right after already sees the
        // new value.
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void saveBoolean(String key, boolean value) {
        putBoolean(key, value);
    }

    public static void setBoolean(String key, boolean value) {
        putBoolean(key, value);
    }

    public static boolean getFlag(String key, boolean defaultValue) {
        return getBoolean(key, defaultValue);
    }

    public static void setFlag(String key, boolean value) {
        putBoolean(key, value);
    }

    public static void removeFlag(String key) {
        remove(key);
    }

    public static int getInt(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    /**
     * An instance method, so callers go through getInstance(). A missing key gives 0.
     */
    public long getLong(String key) {
        return preferences.getLong(key, 0L);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static String getString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    /**
     * A null value removes the key.
     */
    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }

    /**
     * The access token the messaging server gave at the last login.
     */
    public static String getAccessToken() {
        return getString("access_token", null);
    }

    /**
     * Expiry of the login token, in seconds since the epoch, or -1 when it is not known.
     */
    public static long getTokenExpiry() {
        // The default -1 stands for unknown. AppUtils.clearSessionData removes the key, so each
        // session starts from unknown.
        return prefs().getLong("token_expiry", -1L);
    }

    /**
     * Time in milliseconds of the last upgrade check, or 0 when none has run.
     */
    public static long getLastUpgradeCheckTime() {
        return prefs().getLong("last_upgrade_check_time", 0L);
    }

    /**
     * The user's own phone number as entered in the app.
     */
    public static String getPhoneNumber(String defaultValue) {
        return getString("phone_number", defaultValue);
    }

    /**
     * The mobile number of this device, which is the number the user entered as their own.
     */
    public static String getDeviceMobileNo(String defaultValue) {
        return getPhoneNumber(defaultValue);
    }

    /**
     * Forgets the saved user name and password. The server stays for the next sign-in.
     */
    public void clearCredentials() {
        // Only the two credential keys are removed and "server" stays.
        // AppUtils.hasSavedCredentials then reports false, since it needs both user name and
        // password.
        preferences.edit().remove("username").remove("password").apply();
    }
}
