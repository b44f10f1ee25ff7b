// Stand-in for the Bribetra SDK's banner API: load reports a failure ("no ad", posted to the main
// thread), unless a test set a fill through a_2.setTestFill; nothing reaches the network.
package com.bribetra.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class BribeTra {
    private BribeTra() {
    }

    public static final class Banner {
        private Banner() {
        }

        public enum Size {
            BANNER_AUTO, BANNER_320x50
        }

        public static BannerView createView(Activity activity, Size size) {
            return new BannerView(activity);
        }

        public static void setEventListener(BannerView view, BribeTraBannerEventListener listener) {
            view.listener = listener;
        }

        public static void load(final BannerView view) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (view.listener == null) return;
                    if (a_2.testFill) view.listener.a(view);
                    else view.listener.b(view, "no ad");
                }
            });
        }
    }
}
