// Stand-in for Google Analytics (not served by any registry here): it records hits in memory and sends nothing.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds the hits its trackers send until dispatchLocalHits drops them.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;
    final List<Map<String, String>> localHits = new ArrayList<>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    public synchronized void dispatchLocalHits() {
        localHits.clear();
    }
}
