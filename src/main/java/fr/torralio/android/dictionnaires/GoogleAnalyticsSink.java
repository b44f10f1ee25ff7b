package fr.torralio.android.dictionnaires;

import android.app.Activity;

import com.google.android.gms.analytics.f;

public class GoogleAnalyticsSink implements Analytics.Sink {
  @Override
  public void send(Activity activity, final String category, final String action, final String label, final Long value) {
    // The application must be a DApp. Otherwise the cast throws, and Analytics.trackEvent catches
    // it.
    final com.google.android.gms.analytics.i tracker = ((DApp) activity.getApplication()).getTracker();
    final f.a cre = new f.a()
            .a(category)
            .b(action)
            .c(label);
    // The value is set only when it is given.
    if (value != null) {
      cre.a(value.longValue());
    }
    tracker.a(cre.a());
  }
}
