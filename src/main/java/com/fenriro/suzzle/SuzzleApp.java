/*
 * Holds process-wide state for the app: two in-memory flags with getters and setters, and a lazily
 * filled cache of analytics trackers keyed by an enum. getTracker builds a tracker on the first
 * request for a key and returns the cached one afterwards. attachBaseContext sets up MultiDex
 * before the rest of the app starts.
 */
package com.fenriro.suzzle;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class SuzzleApp extends Application {
        /**
         * Both flags start false and live only in these fields, so they reset whenever the process
         * restarts.
         */
        private boolean deniedFriendPermission = false;
        private boolean bypassPlayonline = false;

        @Override
        public void onCreate() {
                super.onCreate();
        }

        public enum TrackerName {
                APP_TRACKER;
        }

        private HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

        /**
         * Synchronized so two threads asking for the same key at once cannot each build and store
         * a separate tracker.
         */
        public synchronized Tracker getTracker(TrackerName trackerId) {
                if (!trackers.containsKey(trackerId)) {
                        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
                        analytics.getLogger().setLogLevel(0);
                        Tracker t = null;
                        if (trackerId == TrackerName.APP_TRACKER)
                                t = analytics.newTracker(R.xml.app_tracker);

                        // A null tracker is not cached, so a later call tries to build it again.
                        if (null != t)
                                trackers.put(trackerId, t);
                }
                return trackers.get(trackerId);
        }

        public boolean hasDeniedFriendPermission() {
                return deniedFriendPermission;
        }
        public void setHasDeniedFriendPermission(boolean hasDeniedFriendPermission) {
                this.deniedFriendPermission = hasDeniedFriendPermission;
        }

        public boolean isBypassPlayonline() {
                return bypassPlayonline;
        }
        public void setBypassPlayonline(boolean bypassPlayonline) {
                this.bypassPlayonline = bypassPlayonline;
        }

        @Override
        protected void attachBaseContext(Context base) {
                super.attachBaseContext(base);
                // Done here because attachBaseContext runs before onCreate, so classes from the
                // secondary dex files can load before other app code needs them.
                MultiDex.install(this);
        }
}
