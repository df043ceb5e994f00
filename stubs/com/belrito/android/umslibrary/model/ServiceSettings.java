/*
 * Stand-in for the messaging server library's model com.belrito.android.umslibrary.model.ServiceSettings
 * (the library cannot be had): one service of the config details, by name, and whether it is shown.
 */
package com.belrito.android.umslibrary.model;

import org.json.JSONObject;

public class ServiceSettings {

    private final JSONObject json;

    public ServiceSettings(JSONObject json) {
        this.json = json;
    }

    public String getName() {
        return json.optString("name", null);
    }

    public boolean isVisible() {
        return json.optBoolean("visible", true);
    }
}
