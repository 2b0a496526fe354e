// Stand-in for the Google Play services Logger of com.google.android.gms.analytics, written for this
// app's calls (GoogleAnalytics.getLogger().setLogLevel): it only keeps the level.
package com.google.android.gms.analytics;

public class Logger {
    private int logLevel;

    Logger() {
    }

    public void setLogLevel(int level) {
        this.logLevel = level;
    }
}
