// Stand-in for Google Play services' analytics Tracker (com.google.android.gms.analytics.Tracker):
// it only records the hits it is sent, so a test can read them with getSentHits().
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();

    Tracker() {
    }

    public synchronized void send(Map<String, String> params) {
        sentHits.add(params);
    }

    /** Test hook: the hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<Map<String, String>>(sentHits);
    }
}
