// Stand-in for the Facebook Android SDK 3 interface com.facebook.model.GraphUser, written for this
// app's calls: a user graph object ({id, name}) backed by an org.json.JSONObject.
package com.facebook.model;

public interface GraphUser extends GraphObject {
    String getId();

    String getName();
}
