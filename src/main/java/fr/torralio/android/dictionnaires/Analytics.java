/*
 * Forwards analytics events to one replaceable Sink. With no sink set, events are dropped, and
 * anything the sink throws is logged instead of reaching the caller.
 */
package fr.torralio.android.dictionnaires;

import android.app.Activity;
import android.util.Log;

public class Analytics {
  private static Sink sink;

  public interface Sink {
    void send(final Activity activity, final String category, final String action, final String label, final Long value);
  }

  public static void setSink(final Sink s) {
    sink = s;
  }

  public static void trackEvent(final Activity activity, final String category, final String action, final String label, final Long value) {
    try {
      // Read once into a local, so a concurrent setSink(null) cannot clear it between the check
      // and the call.
      final Sink s = sink;
      if (s != null) s.send(activity, category, action, label, value);
    }
    catch (Throwable t) {
      Log.d("NGHS_DICO", "el", t);
    }
  }
}
