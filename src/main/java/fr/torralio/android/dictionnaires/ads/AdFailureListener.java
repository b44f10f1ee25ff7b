/*
 * Fills a banner slot with an in-app promotion when the ad providers fail, then arranges a retry.
 * onAdFailed builds an AdSelector on first use and picks a weighted promotion. It swaps that
 * promotion into the failed layout, with a click that opens the market page, and posts a delayed
 * message carrying the failed provider. RefreshHandler later calls reload on that provider. Every
 * step is wrapped so that a failure is only logged.
 */
package fr.torralio.android.dictionnaires.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import fr.torralio.android.dictionnaires.Analytics;
import fr.torralio.android.dictionnaires.AppUtils;
import fr.torralio.android.dictionnaires.ads2.AdProvider;

import java.lang.ref.WeakReference;

class AdFailureListener implements AdProvider.FailureListener {

    private AdSelector adSelector;
    private final Activity activity;
    /**
     * Created in the constructor, so it is bound to the Looper of the thread that builds the
     * listener, and retries run on that thread.
     */
    private final Handler refreshHandler;

    public AdFailureListener(Activity activity) {
        this.activity = activity;
        refreshHandler = new RefreshHandler(this);
    }

    @Override
    public void onAdFailed(View layout, AdProvider holder) {
        try {
            Log.d("DICO_APP", "onNoAd am");
            // Built lazily on the first failure, so the installed-app checks in its constructor
            // run once per listener.
            if(adSelector == null){
                adSelector = new AdSelector(activity);
            }
            final AdSelector.AdNetwork selected = adSelector.pickAd();
            // Records "none" when pickAd finds nothing to promote.
            Analytics.trackEvent(activity, "home_ad", "refresh", (selected == null) ? "none" : selected.packageName, null);
            // When nothing is picked, the slot keeps its failed content and no retry is scheduled.
            if(selected != null) {
                // The layout must be a FrameLayout; any other view throws here and the catch below
                // only logs it.
                final FrameLayout root = (FrameLayout) layout;
                root.removeAllViews();
                final View promoView = AdSelector.createView(activity, selected, root, false);
                promoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.openMarketPage(activity, selected.packageName);
                        Analytics.trackEvent(activity, "home_ad", "click", selected.packageName, null);
                    }
                });
                promoView.setVisibility(View.VISIBLE);

                // Try the ad providers again later
                refreshHandler.sendMessageDelayed(refreshHandler.obtainMessage(1, holder), 60000L);
            }
        } catch(Throwable e) {
            Log.d("DICO_APP", "onFailedToReceiveAd", e);
        }
    }

    private static class RefreshHandler extends Handler {
        /**
         * Weak, so a pending retry does not keep the listener alive; once the listener is
         * collected, queued retries are dropped without reloading.
         */
        private final WeakReference<AdFailureListener> listener;

        public RefreshHandler(AdFailureListener listener) {
            this.listener = new WeakReference<AdFailureListener>(listener);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                if(listener.get() != null) {
                    switch(msg.what) {
                        // Message 1 carries the failed AdProvider in obj; reloading it gives
                        // the ad providers another try.
                        case 1: {
                            ((AdProvider) msg.obj).reload();
                        }
                        break;
                        default:
                            break;
                    }
                    super.handleMessage(msg);
                }
            } catch(Throwable e) {
                Log.d("DICO_APP", "onFailedToReceiveAd", e);
            }
        }
    }

}
