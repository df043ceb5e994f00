/*
 * Stand-in for the messaging server library's model com.belrito.android.umslibrary.model.ConfigDetailsBean
 * (the library cannot be had): the configuration the messaging server hands to the app, kept as the
 * server's JSON. fromJson/toJson let the app cache it. A key the server leaves out gives the default
 * noted beside its getter. "appVersion" names the newest version of the app the server offers (e.g.
 * "1.2"; the upgrade check compares it with the app's own).
 */
package com.belrito.android.umslibrary.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ConfigDetailsBean {

    private final JSONObject json;

    public ConfigDetailsBean(JSONObject json) {
        this.json = json;
    }

    public static ConfigDetailsBean fromJson(String text) throws JSONException {
        return new ConfigDetailsBean(new JSONObject(text));
    }

    public String toJson() {
        return json.toString();
    }

    public int getPasswordExpiryWarnBeforeDays(int defaultDays) {
        return json.optInt("passwordExpiryWarnBeforeDays", defaultDays);
    }

    /** null when the server names no deployment model. */
    public DeploymentModel getDeploymentModel() {
        JSONObject o = json.optJSONObject("deploymentModel");
        return o == null ? null : new DeploymentModel(o);
    }

    /** null when the server names no links. */
    public LinkBean getLinkBean() {
        JSONObject o = json.optJSONObject("linkBean");
        return o == null ? null : new LinkBean(o);
    }

    /** default true */
    public boolean isDialpadDisplayEnabled() {
        return json.optBoolean("dialpadDisplayEnabled", true);
    }

    /** default false */
    public boolean isOnlyVoIPCallingModeSupported() {
        return json.optBoolean("onlyVoIPCallingModeSupported", false);
    }

    /** default true */
    public boolean isCallVoipEnabled() {
        return json.optBoolean("callVoipEnabled", true);
    }

    /** default false */
    public boolean isPhoneNumberEnabled() {
        return json.optBoolean("phoneNumberEnabled", false);
    }

    /** default false */
    public boolean getPreviewUrlSchemeNumberToDialInDialPad() {
        return json.optBoolean("previewUrlSchemeNumberToDialInDialPad", false);
    }

    /** default true */
    public boolean isCallPullEnabled() {
        return json.optBoolean("callPullEnabled", true);
    }

    /** default false */
    public boolean isGuestClientEnabled() {
        return json.optBoolean("guestClientEnabled", false);
    }

    public String getSipUsername() {
        return json.optString("sipUsername", null);
    }

    /** null when the server offers no app version. */
    public String getAppVersion() {
        return json.optString("appVersion", null);
    }

    public String getWebCallSettingsUrl() {
        return json.optString("webCallSettingsUrl", null);
    }

    public List<ServiceSettings> getServices() {
        List<ServiceSettings> services = new ArrayList<>();
        JSONArray array = json.optJSONArray("services");
        for (int i = 0; array != null && i < array.length(); i++) {
            services.add(new ServiceSettings(array.optJSONObject(i)));
        }
        return services;
    }

    public List<CallSettingParameter> getParameters() {
        List<CallSettingParameter> parameters = new ArrayList<>();
        JSONArray array = json.optJSONArray("parameters");
        for (int i = 0; array != null && i < array.length(); i++) {
            parameters.add(new CallSettingParameter(array.optJSONObject(i)));
        }
        return parameters;
    }
}
