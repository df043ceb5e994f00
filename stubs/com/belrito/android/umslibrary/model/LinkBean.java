/*
 * Stand-in for the messaging server library's model com.belrito.android.umslibrary.model.LinkBean (the
 * library cannot be had): the web/support links of the config details. JSON form:
 * {"type": "direct"|..., "enabled": bool, "links": [{"ref","url","target","encode","enabled"}]}.
 */
package com.belrito.android.umslibrary.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LinkBean {

    private final JSONObject json;

    public LinkBean(JSONObject json) {
        this.json = json;
    }

    public String getType() {
        return json.optString("type", "");
    }

    public boolean isEnabled() {
        return json.optBoolean("enabled", false);
    }

    public int getLinkSize() {
        return getLinks().size();
    }

    public List<Link> getLinks() {
        List<Link> links = new ArrayList<>();
        JSONArray array = json.optJSONArray("links");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null) {
                links.add(Link.fromJson(o));
            }
        }
        return links;
    }

    public static class Link implements Serializable {

        private String ref;
        private String url;
        private String target;
        private boolean encode;
        private boolean enabled = true;

        public static Link fromJson(JSONObject o) {
            Link link = new Link();
            link.ref = o.optString("ref", null);
            link.url = o.optString("url", null);
            link.target = o.optString("target", null);
            link.encode = o.optBoolean("encode", false);
            link.enabled = o.optBoolean("enabled", true);
            return link;
        }

        public String getRef() {
            return ref;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getTarget() {
            return target;
        }

        public boolean isEncode() {
            return encode;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }
}
