package com.brareza.doorehami.customclasses;

import android.content.Context;

import com.brareza.doorehami.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Holds the app's Google Analytics tracker. Its tracking id is "ga_trackingId" in the preference
 * file, which SplashActivity copies from the config. Before initialize, getInstance returns an
 * instance without a context, whose tracker has no tracking id.
 */
public final class AnalyticsTrackers {

    public enum Target {
        APP
    }

    private static AnalyticsTrackers sInstance;

    private final Context context;
    private Tracker tracker;

    private AnalyticsTrackers(Context context) {
        this.context = context;
    }

    public static synchronized void initialize(Context context) {
        if (sInstance == null || sInstance.context == null) {
            sInstance = new AnalyticsTrackers(context.getApplicationContext());
        }
    }

    public static synchronized AnalyticsTrackers getInstance() {
        if (sInstance == null) {
            sInstance = new AnalyticsTrackers(null);
        }
        return sInstance;
    }

    /**
     * Only Target.APP exists, so every target gets the same tracker, made on the first call.
     */
    public synchronized Tracker get(Target target) {
        if (tracker == null) {
            String trackingId = context == null ? null : context.getSharedPreferences(
                    context.getString(R.string.preference_key), Context.MODE_PRIVATE).getString("ga_trackingId", null);
            tracker = GoogleAnalytics.getInstance(context).newTracker(trackingId);
        }
        return tracker;
    }
}
