/*
 * Caches one configuration in a static field behind the class lock. saveConfig writes it to memory
 * and, as JSON, to preferences. getConfig loads it from preferences the first time it is asked for
 * after a start.
 */
package org.belrito.iris.managers;

import com.belrito.android.logging.AppLog;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;

import org.belrito.iris.util.AppPreferences;
import org.json.JSONException;

/**
 * Keeps the configuration the messaging server sent last, in memory and in the preferences, so it
 * is there again after a restart.
 */
public class ConfigManager {

    private static final String TAG = "ConfigManager";
    private static final String KEY_CONFIG = "config_details";
    private static final ConfigManager instance = new ConfigManager();

    private static ConfigDetailsBean config;

    public static ConfigManager getInstance() {
        return instance;
    }

    public static synchronized void saveConfig(ConfigDetailsBean configDetails) {
        // After saving null, the next getConfig reads the preference again.
        config = configDetails;
        AppPreferences.putString(KEY_CONFIG, configDetails != null ? configDetails.toJson() : null);
        // The deployment's target type is the landing page, saved as its ordinal.
        if (configDetails != null && configDetails.getDeploymentModel() != null
                && configDetails.getDeploymentModel().getTargetType() != null) {
            // Written only when a target type is present; otherwise the landing page saved before
            // stays.
            AppPreferences.putInt("landing_page", configDetails.getDeploymentModel().getTargetType().ordinal());
        }
    }

    /**
     * The saved configuration, or null when none was received yet.
     */
    public static synchronized ConfigDetailsBean getConfig() {
        if (config == null) {
            String json = AppPreferences.getString(KEY_CONFIG, null);
            if (json != null) {
                try {
                    // If parsing fails, config stays null, so every later call parses the saved
                    // text again.
                    config = ConfigDetailsBean.fromJson(json);
                } catch (JSONException e) {
                    AppLog.error(TAG, "Saved config could not be read", e);
                }
            }
        }
        return config;
    }
}
