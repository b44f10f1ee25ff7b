/*
 * Sends each Analytics event as a hit through the tracker held by the application object, which
 * must be a DApp. The value is attached only when it is non-null.
 */
package fr.torralio.android.dictionnaires;

import android.app.Activity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalyticsSink implements Analytics.Sink {
  @Override
  public void send(Activity activity, final String category, final String action, final String label, final Long value) {
    final Tracker tracker = ((DApp) activity.getApplication()).getTracker();
    final HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
            .setCategory(category)
            .setAction(action)
            .setLabel(label);
    if (value != null) {
      builder.setValue(value.longValue());
    }
    tracker.send(builder.build());
  }
}
