// Stand-in for the Facebook SDK's graph object: a view on its JSON.
package com.facebook.model;

import org.json.JSONObject;

/**
 * An interface in the SDK.
 */
public class GraphObject {
    private final JSONObject mJson;

    public GraphObject(JSONObject json) {
        mJson = json;
    }

    public JSONObject getInnerJSONObject() {
        return mJson;
    }

    public Object getProperty(String propertyName) {
        return mJson.opt(propertyName);
    }

    @Override
    public String toString() {
        return mJson.toString();
    }
}
