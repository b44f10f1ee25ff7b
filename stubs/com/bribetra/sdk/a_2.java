// Stand-in for the Bribetra SDK's app-facing entry class (obfuscated name a_2): a(String) is the
// SDK initialisation, b the interstitial facade. No interstitial is ever ready: after a load the
// listener hears a(String) ("no ad", posted to the main thread), unless a test set a fill through
// setTestFill, which nothing in the app calls; a test may count the shows (getTestShown). Nothing
// reaches the network.
package com.bribetra.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class a_2 {
    static boolean testFill = false;
    static int shown = 0;

    public static final Interstitial b = new Interstitial();

    private a_2() {
    }

    /** Test hook: when true, interstitials and banners are ready. */
    public static void setTestFill(boolean fill) {
        testFill = fill;
    }

    /** Test hook: how many interstitials were shown. */
    public static int getTestShown() {
        return shown;
    }

    public static void a(String appKey) {
    }

    public static final class Interstitial {
        private c_2 listener;

        Interstitial() {
        }

        /** Loads an interstitial for the activity. */
        public void a(final Activity activity) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener == null) return;
                    if (testFill) listener.a();
                    else listener.a("no ad");
                }
            });
        }

        /** Sets the interstitial listener. */
        public void a(c_2 l) {
            listener = l;
        }

        /** Whether an interstitial is ready to show. */
        public boolean c(Activity activity) {
            return testFill;
        }

        /** Shows the interstitial (the stand-in shows nothing, it only counts the call). */
        public void b(Activity activity) {
            shown++;
        }
    }
}
