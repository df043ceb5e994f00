/*
 * Stand-in for the messaging server library's com.belrito.android.umslibrary.response.DynamicBrandingResponse
 * (the library cannot be had): the branding the server hands out, kept as its JSON:
 * {"xsiEndpointUrl", "xsiActionsPath", "branding": {"colors": [{"name","hex"}],
 *  "text": [{"name","language","string"}], "images": {"src"}, "usernameAndPasswordPasteEditActionEnabled"}}.
 */
package com.belrito.android.umslibrary.response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class DynamicBrandingResponse {

    private final JSONObject json;

    public DynamicBrandingResponse(JSONObject json) {
        this.json = json;
    }

    /** null when the response carries no branding data. */
    public Branding getBranding() {
        JSONObject o = json.optJSONObject("branding");
        return o == null ? null : new Branding(o);
    }

    public String getXsiEndpointUrl() {
        return json.optString("xsiEndpointUrl", null);
    }

    public String getXsiActionsPath() {
        return json.optString("xsiActionsPath", null);
    }

    private static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optJSONObject(i) != null) {
                list.add(array.optJSONObject(i));
            }
        }
        return list;
    }

    public static class Branding {

        private final JSONObject json;

        Branding(JSONObject json) {
            this.json = json;
        }

        public List<Color> getColors() {
            List<Color> colors = new ArrayList<>();
            for (JSONObject o : objects(json.optJSONArray("colors"))) {
                colors.add(new Color(o.optString("name", null), o.optString("hex", null)));
            }
            return colors;
        }

        public List<Text> getText() {
            List<Text> texts = new ArrayList<>();
            for (JSONObject o : objects(json.optJSONArray("text"))) {
                texts.add(new Text(o.optString("name", null), o.optString("language", null), o.optString("string", null)));
            }
            return texts;
        }

        /** null when the server names no images. */
        public Image getImages() {
            JSONObject o = json.optJSONObject("images");
            return o == null ? null : new Image(o.optString("src", null));
        }

        /** The server's value, or defaultValue when the server gives none. */
        public boolean isUsernameAndPasswordPasteEditActionEnabled(boolean defaultValue) {
            return json.optBoolean("usernameAndPasswordPasteEditActionEnabled", defaultValue);
        }
    }

    public static class Color {

        private final String name;
        private final String hex;

        public Color(String name, String hex) {
            this.name = name;
            this.hex = hex;
        }

        public String getName() {
            return name;
        }

        public String getHex() {
            return hex;
        }
    }

    public static class Text {

        private final String name;
        private final String language;
        private final String string;

        public Text(String name, String language, String string) {
            this.name = name;
            this.language = language;
            this.string = string;
        }

        public String getName() {
            return name;
        }

        public String getLanguage() {
            return language;
        }

        public String getString() {
            return string;
        }
    }

    public static class Image {

        private final String src;

        public Image(String src) {
            this.src = src;
        }

        public String getSrc() {
            return src;
        }
    }
}
