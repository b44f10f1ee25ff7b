/*
 * Loads an AdMob rewarded video for a given ad unit id and reports the granted amount to the
 * callback. load registers the listener and sends the request. show plays the video if it is
 * loaded; otherwise it sets a flag so that onRewardedVideoAdLoaded plays the video once loading
 * finishes. A failed load reports onLoaded, and the pause, resume and destroy lifecycle calls are
 * passed to the ad along with the current activity.
 */
package fr.torralio.android.dictionnaires.ads.rewarded;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import fr.torralio.android.dictionnaires.AdManager;

public class AdMobRewardedVideo extends AdManager.AdInstance {

    private RewardedVideoAd rewardedVideoAd;
    private String adUnitId;

    /**
     * Set by show before the video has loaded and read when loading completes.
     */
    private volatile boolean showWhenLoaded = false;

    public AdMobRewardedVideo(Activity activity, AdManager.AdPlacement placement, String adUnitId, Callback listener) {
        super(activity, placement, listener);
        this.adUnitId = adUnitId;
    }

    @Override
    public void load() {
        final Activity activity = getActivity();
        if (activity != null) {
            // The listener and the request are applied to the instance returned for this activity.
            // Calling load again re-registers the listener and reloads, with no show pending.
            showWhenLoaded = false;
            rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
            rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                @Override
                public void onRewardedVideoAdLoaded() {
                    if (showWhenLoaded) {
                        rewardedVideoAd.show();
                    }
                }

                @Override
                public void onRewardedVideoAdOpened() {
                }

                @Override
                public void onRewardedVideoStarted() {
                }

                @Override
                public void onRewardedVideoAdClosed() {
                }

                @Override
                public void onRewarded(RewardItem rewardItem) {
                    if (listener != null) {
                        // The amount from the reward item is passed through unchanged, e.g. an
                        // item worth 10 reports a progress of 10.
                        listener.onProgress(AdMobRewardedVideo.this, rewardItem.getAmount());
                    }
                }

                @Override
                public void onRewardedVideoAdLeftApplication() {
                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int errorCode) {
                    Log.d("NGHS_DICO", "no rad am " + errorCode);
                    if (listener != null) {
                        // Reporting onLoaded on failure lets the caller move on; a successful load
                        // does not call it.
                        listener.onLoaded(AdMobRewardedVideo.this);
                    }
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            rewardedVideoAd.loadAd(adUnitId, adRequest);
        }
    }

    @Override
    public void show() {
        // Before any load that found an activity, show does nothing and queues no request.
        if (rewardedVideoAd != null) {
            if (rewardedVideoAd.isLoaded()) {
                rewardedVideoAd.show();
            } else {
                showWhenLoaded = true;
            }
        }
    }

    @Override
    public void onPause() {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.pause(getActivity());
        }
    }

    @Override
    public void onResume() {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.resume(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        // The field keeps its reference after destroy; a later load asks MobileAds for the
        // instance again.
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy(getActivity());
        }
    }
}
