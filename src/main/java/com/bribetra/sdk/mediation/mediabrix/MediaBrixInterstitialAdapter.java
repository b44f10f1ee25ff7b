/*
 * Adapts MediaBrix interstitials to the mediation interface through the shared event hub and
 * initializer. parseConfig, setAdListener and setInterstitialListener publish this adapter's tag,
 * load wrapper and callback into the hub's interstitial slots. load registers the activity with
 * the tracker and waits for SDK readiness before requesting an ad, and the load wrapper then sets
 * the loaded flag. show launches a separate activity carrying the ad type and tag. destroy unwinds
 * the tracker registration, the hub entries and any pending ready callback.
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
import com.bribetra.sdk.mediation.interstitial.InterstitialAdapter;
import com.bribetra.sdk.mediation.interstitial.InterstitialAdapterListener;
import com.bribetra.sdk.model.ad.AdType;
import com.bribetra.sdk.util.IntentDecorator;
import com.mediabrix.android.api.MediabrixAPI;

import org.json.JSONObject;

public final class MediaBrixInterstitialAdapter implements InterstitialAdapter {

    private MediaBrixNetwork network = null;
    private MediaBrixInitializer manager = null;

    private MediaBrixActivityTracker tracker = null;

    Activity activity = null;

    boolean loaded = false;

    /**
     * Records that load registered the activity, so destroy only unregisters what was registered.
     */
    private boolean started = false;
    /**
     * Set by the ready callback so that each adapter asks the SDK to load at most once; nothing
     * resets it.
     */
    boolean loadRequested = false;

    MediaBrixAdConfig adConfig = null;

    MediationAdListener listener = null;
    private InterstitialAdapterListener callback = null;

    public MediaBrixInterstitialAdapter(MediaBrixNetwork network) {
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
        // The hub gets the wrapper, not the caller's listener, so load results update the loaded
        // flag before being passed on.
        MediaBrixEventHub.getInstance().interstitialListener = this.adListener;
    }

    @Override
    public final void setPermissionChecker(PermissionChecker permissionChecker) {
    }

    @Override
    public final void setInterstitialListener(InterstitialAdapterListener listener) {
        this.callback = listener;
        MediaBrixEventHub.getInstance().interstitialCallback = this.callback;
    }

    @Override
    public final void parseConfig(JSONObject adNetworkConfig) throws InvalidAdUnitConfigException {
        this.adConfig = new MediaBrixAdConfig(adNetworkConfig);
        // The hub stores this exact string object, which destroy later compares by reference.
        MediaBrixEventHub.getInstance().interstitialTag = this.adConfig.tag;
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
        // Runs the ready callback at once if the SDK is initialized, otherwise queues it until the
        // first display event.
        this.manager.whenReady(this.readyCallback);
    }

    @Override
    public final void show() {
        Intent intent = new Intent(this.activity, MediaBrixActivity.class);
        // The launched activity receives the ad type and the tag as extras under the keys "at" and
        // "t".
        intent.putExtra("at", AdType.INTERSTITIAL.id);
        intent.putExtra("t", this.adConfig.tag);
        new IntentDecorator(this.activity).decorate(intent);

        this.activity.startActivity(intent);
    }

    @Override
    public final boolean isReady() {
        // Reflects only the load wrapper's flag; no ad object is tracked here.
        return this.loaded;
    }

    @Override
    public final void destroy() {
        this.loaded = false;

        if (this.started) {
            this.tracker.unregister(this.activity);
        }

        MediaBrixEventHub eventHub = MediaBrixEventHub.getInstance();
        // Reads the tag, so destroy relies on parseConfig having run.
        String tag = this.adConfig.tag;
        // Only clear the hub entries that this adapter registered.
        if (this == eventHub.interstitialAdapter) {
            eventHub.interstitialAdapter = null;
        }
        // This is a reference comparison. It is true only while the hub still holds the very
        // string this adapter published, so a tag published later by another adapter stays in
        // place.
        if (tag == eventHub.interstitialTag) {
            eventHub.interstitialTag = null;
        }
        if (this.adListener == eventHub.interstitialListener) {
            eventHub.interstitialListener = null;
        }
        if (this.callback == eventHub.interstitialCallback) {
            eventHub.interstitialCallback = null;
        }
        // Drops the ready callback if it is still queued, so a destroyed adapter does not start a
        // load after the SDK becomes ready.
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
            if (!MediaBrixInterstitialAdapter.this.loadRequested) {
                MediaBrixInterstitialAdapter.this.loadRequested = true;

                MediabrixAPI.getInstance().load(MediaBrixInterstitialAdapter.this.activity, MediaBrixInterstitialAdapter.this.adConfig.tag, null);
            }
        }
    };

    private final MediationAdListener adListener = new MediationAdListener() {

        @Override
        public void onAdLoaded() {
            MediaBrixInterstitialAdapter.this.loaded = true;

            if (MediaBrixInterstitialAdapter.this.listener != null) {
                MediaBrixInterstitialAdapter.this.listener.onAdLoaded();
            }
        }

        @Override
        public void onAdLoadFailed(MediationError error) {
            MediaBrixInterstitialAdapter.this.loaded = false;

            if (MediaBrixInterstitialAdapter.this.listener != null) {
                MediaBrixInterstitialAdapter.this.listener.onAdLoadFailed(error);
            }
        }
    };

}
