// Stand-in for Google Play services' Google Analytics (com.google.android.gms.analytics.GoogleAnalytics):
// the members the app calls; it sends nothing anywhere.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The configuration resource is not read. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    public void setLocalDispatchPeriod(int seconds) {
    }

    public void reportActivityStart(Activity activity) {
    }

    public void reportActivityStop(Activity activity) {
    }

    public void dispatchLocalHits() {
    }
}
