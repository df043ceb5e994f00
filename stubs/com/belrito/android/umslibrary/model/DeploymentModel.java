/*
 * Stand-in for the messaging server library's model com.belrito.android.umslibrary.model.DeploymentModel
 * (the library cannot be had): how the app is deployed, with its landing page. JSON form:
 * {"targetType": "RECENT_CALLS", "landingPageLink": {link, see LinkBean}}. The TargetType constants keep this order, because the app
 * saves a landing page as its ordinal.
 */
package com.belrito.android.umslibrary.model;

import org.json.JSONObject;

public class DeploymentModel {

    public enum TargetType {
        MESSAGING,
        RECENT_CALLS,
        WEB_VIEW,
        DIAL_PAD
    }

    private final JSONObject json;

    public DeploymentModel(JSONObject json) {
        this.json = json;
    }

    /**
     * The page the app lands on, or null when the deployment names none.
     */
    public TargetType getTargetType() {
        String type = json.optString("targetType", "");
        return type.isEmpty() ? null : TargetType.valueOf(type);
    }

    public LinkBean.Link getLandingPageLink() {
        JSONObject link = json.optJSONObject("landingPageLink");
        return link == null ? null : LinkBean.Link.fromJson(link);
    }
}
