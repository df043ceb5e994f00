/*
 * Stand-in for the messaging server library's model com.belrito.android.umslibrary.model.CallSettingParameter
 * (the library cannot be had): one call-settings parameter of the config details, a key, a value and
 * the value's data type ("integer", "boolean", "decimal" or text).
 */
package com.belrito.android.umslibrary.model;

import org.json.JSONObject;

public class CallSettingParameter {

    private final JSONObject json;

    public CallSettingParameter(JSONObject json) {
        this.json = json;
    }

    public String getKey() {
        return json.optString("key", null);
    }

    public String getValue() {
        return json.optString("value", null);
    }

    public String getType() {
        return json.optString("type", null);
    }
}
