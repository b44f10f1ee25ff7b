// Stand-in for the Google Mobile Ads RewardedVideoAd: loadAd reports "no ad" (posted to the main
// thread) and grants nothing, unless a test set a fill (MobileAds.setTestFill) and a reward
// (MobileAds.setTestReward); then show plays nothing and reports that reward. Nothing reaches the
// network.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

public class RewardedVideoAd {
    private RewardedVideoAdListener listener;
    private boolean loaded = false;

    public void setRewardedVideoAdListener(RewardedVideoAdListener l) {
        listener = l;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = MobileAds.isTestFill();
                if (listener == null) return;
                if (loaded) listener.onRewardedVideoAdLoaded();
                else listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        final int amount = MobileAds.getTestReward();
        if (listener == null) return;
        listener.onRewardedVideoAdOpened();
        if (amount > 0) listener.onRewarded(new RewardItem() {
            @Override
            public int getAmount() {
                return amount;
            }
        });
        listener.onRewardedVideoAdClosed();
    }

    public void pause(Context context) {
    }

    public void resume(Context context) {
    }

    public void destroy(Context context) {
    }
}
