// Stand-in for Google Mobile Ads banner views (AdView, NativeExpressAdView): an empty view whose
// loadAd reports "no ad" to its listener (posted to the main thread), unless a test set a fill
// through MobileAds.setTestFill. Nothing reaches the network. A test may read the lifecycle calls
// it was given (isPaused, isDestroyed).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class BaseAdView extends FrameLayout {
    private AdListener listener;
    private boolean paused, destroyed;

    BaseAdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    public void loadAd(AdRequest request) {
        if (MobileAds.testFill) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void destroy() {
        destroyed = true;
    }

    /** Test hook: whether the last lifecycle call was pause (true) or resume (false). */
    public boolean isPaused() {
        return paused;
    }

    /** Test hook: whether destroy was called. */
    public boolean isDestroyed() {
        return destroyed;
    }
}
