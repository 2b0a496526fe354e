// Stand-in for the Google Play services class com.google.android.gms.analytics.Tracker, written for
// this app's calls; nothing is sent anywhere. Each hit is logged (tag "Analytics") and kept, with the
// screen name set before it under "&cd"; tests read them with getSentHits().
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    static final String TAG = "Analytics";

    private final int configResId;
    private final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();
    private String screenName;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public synchronized void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new LinkedHashMap<String, String>();
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        if (params != null) {
            hit.putAll(params);
        }
        sentHits.add(Collections.unmodifiableMap(hit));
        Log.i(TAG, "tracker 0x" + Integer.toHexString(configResId) + " hit " + hit);
    }

    /** The hits sent so far, oldest first (not part of the real API: for tests). */
    public synchronized List<Map<String, String>> getSentHits() {
        return Collections.unmodifiableList(new ArrayList<Map<String, String>>(sentHits));
    }
}
