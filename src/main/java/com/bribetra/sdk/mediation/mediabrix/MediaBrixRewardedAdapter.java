/*
 * Adapts MediaBrix rewarded ads to the mediation interface using the same hub and initializer as
 * interstitials, but through the hub's rewarded slots. parseConfig, setAdListener and
 * setRewardedListener publish the tag, load wrapper and callback there. load registers the
 * activity with the tracker and defers the SDK load request until the initializer reports
 * readiness. The wrapper records load results for isReady. show starts a separate activity with
 * the rewarded type and tag. destroy releases only the hub entries this adapter still owns.
 */
package com.bribetra.sdk.mediation.mediabrix;

import android.app.Activity;
import android.content.Intent;

import com.bribetra.sdk.exception.config.InvalidAdUnitConfigException;
import com.bribetra.sdk.mediation.AdNetwork;
import com.bribetra.sdk.mediation.AdUnitConfig;
import com.bribetra.sdk.mediation.MediationAdListener;
import com.bribetra.sdk.mediation.MediationError;
import com.bribetra.sdk.mediation.PermissionChecker;
import com.bribetra.sdk.mediation.rewarded.RewardedAdapter;
import com.bribetra.sdk.mediation.rewarded.RewardedAdapterListener;
import com.bribetra.sdk.model.ad.AdType;
import com.bribetra.sdk.util.IntentDecorator;
import com.mediabrix.android.api.MediabrixAPI;

import org.json.JSONObject;

public final class MediaBrixRewardedAdapter implements RewardedAdapter {

    private MediaBrixNetwork network = null;
    private MediaBrixInitializer manager = null;

    private MediaBrixActivityTracker tracker = null;

    Activity activity = null;

    boolean loaded = false;

    /**
     * True once load has registered the activity, so destroy unregisters only after a matching
     * register.
     */
    private boolean started = false;
    /**
     * Guards the ready callback so the SDK load is requested at most once per adapter; it is never
     * cleared.
     */
    boolean loadRequested = false;

    MediaBrixAdConfig adConfig = null;

    MediationAdListener listener = null;
    private RewardedAdapterListener callback = null;

    public MediaBrixRewardedAdapter(MediaBrixNetwork network) {
        this.network = network;
        this.manager = network.getManager();
        this.tracker = MediaBrixActivityTracker.getInstance();
    }

    @Override
    public final void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void setAdListener(MediationAdListener listener) {
        this.listener  = listener;
        // The wrapper, not the caller's listener, goes to the hub, so load results set the loaded
        // flag before being forwarded.
        MediaBrixEventHub.getInstance().rewardedListener = this.adListener;
    }

    @Override
    public final void setPermissionChecker(PermissionChecker permissionChecker) {
    }

    @Override
    public final void setRewardedListener(RewardedAdapterListener listener) {
        this.callback = listener;
        MediaBrixEventHub.getInstance().rewardedCallback = this.callback;
    }

    @Override
    public final void parseConfig(JSONObject adNetworkConfig) throws InvalidAdUnitConfigException {
        this.adConfig = new MediaBrixAdConfig(adNetworkConfig);
        // This string object is what destroy later compares by reference against the hub's
        // rewarded tag.
        MediaBrixEventHub.getInstance().rewardedTag = this.adConfig.tag;
    }

    @Override
    public final boolean isSupported(int feature) {
        return false;
    }

    @Override
    public final AdUnitConfig getConfig() {
        return this.adConfig;
    }

    @Override
    public final void load() {
        this.started = true;
        this.tracker.register(this.activity);
        // Either runs the callback immediately, if the SDK is already initialized, or queues it
        // until the ready signal.
        this.manager.whenReady(this.readyCallback);
    }

    @Override
    public final void show() {
        Intent intent = new Intent(this.activity, MediaBrixActivity.class);
        // The ad type id and tag travel to the launched activity as extras keyed "at" and "t".
        intent.putExtra("at", AdType.REWARDED.id);
        intent.putExtra("t", this.adConfig.tag);
        new IntentDecorator(this.activity).decorate(intent);

        this.activity.startActivity(intent);
    }

    @Override
    public final boolean isReady() {
        // Depends only on the wrapper's flag; there is no ad object to check.
        return this.loaded;
    }

    @Override
    public final void destroy() {
        this.loaded = false;

        if (this.started) {
            this.tracker.unregister(this.activity);
        }

        MediaBrixEventHub eventHub = MediaBrixEventHub.getInstance();
        // Reading the tag here makes destroy depend on an earlier parseConfig.
        String tag = this.adConfig.tag;
        // Only clear the hub entries that this adapter registered.
        if (this == eventHub.rewardedAdapter) {
            eventHub.rewardedAdapter = null;
        }
        // This is a reference comparison, true only while the hub still holds the string this
        // adapter published, so a later adapter's tag is kept.
        if (tag == eventHub.rewardedTag) {
            eventHub.rewardedTag = null;
        }
        if (this.adListener == eventHub.rewardedListener) {
            eventHub.rewardedListener = null;
        }
        if (this.callback == eventHub.rewardedCallback) {
            eventHub.rewardedCallback = null;
        }
        // Withdraws the ready callback if it is still queued, so no load starts for this adapter
        // after destroy.
        this.manager.removeReadyCallback(this.readyCallback);
    }

    @Override
    public final AdNetwork getNetwork() {
        return this.network;
    }

    @Override
    public final void checkIntegration() {
        new MediaBrixManifestChecker(this, this.activity).check();
    }

    private MediaBrixInitializer.ReadyCallback readyCallback = new MediaBrixInitializer.ReadyCallback() {
        @Override
        public void onReady() {
            if (!MediaBrixRewardedAdapter.this.loadRequested) {
                MediaBrixRewardedAdapter.this.loadRequested = true;

                MediabrixAPI.getInstance().load(MediaBrixRewardedAdapter.this.activity, MediaBrixRewardedAdapter.this.adConfig.tag, null);
            }
        }
    };

    private final MediationAdListener adListener = new MediationAdListener() {

        @Override
        public void onAdLoaded() {
            MediaBrixRewardedAdapter.this.loaded = true;

            if (MediaBrixRewardedAdapter.this.listener != null) {
                MediaBrixRewardedAdapter.this.listener.onAdLoaded();
            }
        }

        @Override
        public void onAdLoadFailed(MediationError error) {
            MediaBrixRewardedAdapter.this.loaded = false;

            if (MediaBrixRewardedAdapter.this.listener != null) {
                MediaBrixRewardedAdapter.this.listener.onAdLoadFailed(error);
            }
        }
    };

}
