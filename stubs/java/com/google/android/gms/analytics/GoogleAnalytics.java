// Stand-in for the Google Play services class com.google.android.gms.analytics.GoogleAnalytics,
// written for this app's calls; nothing is sent anywhere. One instance per application (so a new
// Robolectric application starts afresh), one Tracker per config resource.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Context application;
    private final Logger logger = new Logger();
    private final Map<Integer, Tracker> trackers = new HashMap<Integer, Tracker>();

    private GoogleAnalytics(Context application) {
        this.application = application;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.application != app) {
            instance = new GoogleAnalytics(app);
        }
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    public synchronized Tracker newTracker(int configResId) {
        Tracker tracker = trackers.get(configResId);
        if (tracker == null) {
            tracker = new Tracker(configResId);
            trackers.put(configResId, tracker);
        }
        return tracker;
    }

    /** Hits are only logged and kept by their Tracker, so there is nothing left to send. */
    public void dispatchLocalHits() {
        Log.d(Tracker.TAG, "dispatchLocalHits");
    }
}
