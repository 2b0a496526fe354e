// Stand-in for the Facebook Android SDK 3 interface com.facebook.model.GraphObject, written for this
// app's calls: a graph object backed by an org.json.JSONObject. getProperty answers the raw JSON
// value (a JSONArray stays a JSONArray, as PlayersActivity casts it).
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
    Object getProperty(String propertyName);

    JSONObject getInnerJSONObject();

    final class Factory {
        private Factory() {
        }

        /** Wraps json as a graph object of the given type (GraphObject or GraphUser). */
        public static <T extends GraphObject> T create(JSONObject json, Class<T> graphObjectClass) {
            return graphObjectClass.cast(new JsonGraphObject(json));
        }
    }
}

final class JsonGraphObject implements GraphUser {
    private final JSONObject json;

    JsonGraphObject(JSONObject json) {
        this.json = json;
    }

    @Override
    public Object getProperty(String propertyName) {
        return json.opt(propertyName);
    }

    @Override
    public JSONObject getInnerJSONObject() {
        return json;
    }

    @Override
    public String getId() {
        return json.optString("id", null);
    }

    @Override
    public String getName() {
        return json.optString("name", null);
    }

    @Override
    public String toString() {
        return "GraphObject" + json;
    }
}
