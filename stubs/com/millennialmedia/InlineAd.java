// Stand-in for the Millennial Media InlineAd: every request fails (no ad, posted to the main
// thread), unless a test set a fill through setTestFill, which nothing in the app calls; nothing
// reaches the network and nothing is shown.
package com.millennialmedia;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

public final class InlineAd {
    private static boolean testFill = false;
    private InlineListener listener;

    private InlineAd() {
    }

    /** Test hook: when true, requests succeed. */
    public static void setTestFill(boolean fill) {
        testFill = fill;
    }

    public static InlineAd createInstance(String placementId, ViewGroup container) {
        return new InlineAd();
    }

    public void setListener(InlineListener listener) {
        this.listener = listener;
    }

    public void request(InlineAdMetadata metadata) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                if (testFill) listener.onRequestSucceeded(InlineAd.this);
                else listener.onRequestFailed(InlineAd.this, new InlineErrorStatus());
            }
        });
    }

    public static final class AdSize {
        public static final AdSize BANNER = new AdSize();
        public static final AdSize LEADERBOARD = new AdSize();
        public static final AdSize SMART_BANNER = new AdSize();

        private AdSize() {
        }
    }

    public static final class InlineAdMetadata {
        public InlineAdMetadata setAdSize(AdSize adSize) {
            return this;
        }
    }

    public static final class InlineErrorStatus {
        InlineErrorStatus() {
        }
    }

    public interface InlineListener {
        void onRequestSucceeded(InlineAd inlineAd);

        void onRequestFailed(InlineAd inlineAd, InlineErrorStatus errorStatus);

        void onClicked(InlineAd inlineAd);

        void onResize(InlineAd inlineAd, int width, int height);

        void onResized(InlineAd inlineAd, int width, int height, boolean toOriginalSize);

        void onExpanded(InlineAd inlineAd);

        void onCollapsed(InlineAd inlineAd);

        void onAdLeftApplication(InlineAd inlineAd);
    }
}
