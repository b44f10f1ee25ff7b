/*
 * Holds one process-wide listener that receives MediaBrix SDK events and routes them to whichever
 * interstitial and rewarded adapters last registered in its package-visible fields. Close events
 * are matched by tag to the interstitial or rewarded callback, then broadcast to every close
 * listener. Display events go to a single display callback, which the initializer uses to learn
 * that the SDK is ready. Each slot holds one entry, so a newer adapter of the same kind overwrites
 * the older one.
 */
package com.bribetra.sdk.mediation.mediabrix;

import com.bribetra.sdk.mediation.MediationAdListener;
import com.bribetra.sdk.mediation.interstitial.InterstitialAdapter;
import com.bribetra.sdk.mediation.interstitial.InterstitialAdapterListener;
import com.bribetra.sdk.mediation.rewarded.RewardedAdapter;
import com.bribetra.sdk.mediation.rewarded.RewardedAdapterListener;
import com.bribetra.sdk.util.ErrorReporter;
import com.mediabrix.android.api.IAdEventsListener;

import java.util.HashSet;
import java.util.Set;

/**
 * Single MediaBrix event listener shared by the interstitial and rewarded adapters.
 */
public class MediaBrixEventHub implements IAdEventsListener {

    /**
     * volatile makes the double-checked creation in getInstance publish a fully built hub to other
     * threads.
     */
    private static volatile MediaBrixEventHub instance = null;

    private MediaBrixEventHub() {
    }

    public static MediaBrixEventHub getInstance() {
        if (MediaBrixEventHub.instance == null) {
            synchronized (MediaBrixEventHub.class) {
                if (MediaBrixEventHub.instance == null) {
                    MediaBrixEventHub.instance = new MediaBrixEventHub();
                }
            }
        }
        return MediaBrixEventHub.instance;
    }

    InterstitialAdapter interstitialAdapter = null;
    RewardedAdapter rewardedAdapter = null;

    String interstitialTag = null;
    String rewardedTag = null;

    MediationAdListener interstitialListener = null;
    MediationAdListener rewardedListener = null;

    InterstitialAdapterListener interstitialCallback = null;
    RewardedAdapterListener rewardedCallback = null;

    DisplayCallback displayCallback = null;

    /**
     * Iterated in onAdClosed while locked on the set itself.
     */
    Set<CloseListener> closeListeners = new HashSet<>();

    @Override
    public void onVideoDisplayed(String tag) {
        if (this.displayCallback != null) {
            this.displayCallback.onVideoDisplayed(tag);
        }
    }

    @Override
    public void onAdClosed(String tag) {
        try {
            // If both stored tags equal the event tag, both the interstitial and the rewarded
            // callbacks are notified.
            if (this.interstitialTag != null && this.interstitialTag.equals(tag)) {
                if (this.interstitialCallback != null) {
                    this.interstitialCallback.onAdClosed(this.interstitialAdapter);
                }
            }
            if (this.rewardedTag != null && this.rewardedTag.equals(tag)) {
                if (this.rewardedCallback != null) {
                    this.rewardedCallback.onAdClosed(this.rewardedAdapter);
                }
            }

            synchronized (this.closeListeners) {
                for (CloseListener closeListener : this.closeListeners) {
                    closeListener.onClosed();
                }
            }

        } catch (Throwable e) {
            ErrorReporter.report("MediaBrixEventListenerAdapter.onAdClosed", e);
        }
    }

    public interface DisplayCallback {
        void onVideoDisplayed(String tag);
    }

    public interface CloseListener {
        void onClosed();
    }
}
