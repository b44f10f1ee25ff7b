/*
 * Registers MediaBrix with the mediation layer and owns the initializer that starts its SDK.
 * configure parses the settings and immediately starts initialization with the parsed key. The
 * interstitial and rewarded factories build adapters that share this network's initializer and
 * install each new adapter in the hub's matching slot, replacing the previous one. Banners are not
 * offered.
 */
package com.bribetra.sdk.mediation.mediabrix;

import android.app.Activity;
import android.content.Context;

import com.bribetra.sdk.exception.config.InvalidNetworkSettingsException;
import com.bribetra.sdk.mediation.AdNetwork;
import com.bribetra.sdk.mediation.AdNetworkSettings;
import com.bribetra.sdk.mediation.banner.BannerAdapter;
import com.bribetra.sdk.mediation.interstitial.InterstitialAdapter;
import com.bribetra.sdk.mediation.rewarded.RewardedAdapter;
import com.bribetra.sdk.model.ad.AdRequest;
import com.mediabrix.android.api.MediabrixAPI;

import org.json.JSONObject;

public final class MediaBrixNetwork implements AdNetwork {

    private MediaBrixSettings config = null;
    private MediaBrixInitializer manager = null;

    public MediaBrixNetwork() {
        // Touching the SDK class makes construction fail with a class-loading error if the
        // MediaBrix SDK is absent.
        MediabrixAPI.class.getSimpleName();
    }

    @Override
    public final BannerAdapter createBannerAdapter(Context context, AdRequest adRequest, boolean refreshType) {
        return null;
    }

    @Override
    public final void configure(Context context, JSONObject adNetworkSettings) throws InvalidNetworkSettingsException {
        this.config = new MediaBrixSettings(adNetworkSettings);

        // Initialization runs only after the settings parse, because it reads the key from them.
        this.initialize(context);
    }

    @Override
    public final boolean isConfigured() {
        return this.config != null;
    }

    @Override
    public final AdNetworkSettings getSettings() {
        return this.config;
    }

    @Override
    public final String getName() {
        return "MediaBrix";
    }

    @Override
    public final String getSdkVersion(Context context) {
        return "1.8.0." + "022";
    }

    @Override
    public final boolean isSdkAvailable() {
        return true;
    }

    @Override
    public final boolean supportsNativeAds() {
        return false;
    }

    @Override
    public final RewardedAdapter createRewardedAdapter(Activity activity) {
        MediaBrixRewardedAdapter rewardedAdapter = new MediaBrixRewardedAdapter(this);
        rewardedAdapter.activity = activity;
        // Replaces any rewarded adapter the hub held, so close events now reach this one.
        MediaBrixEventHub.getInstance().rewardedAdapter = rewardedAdapter;
        return rewardedAdapter;
    }

    @Override
    public final InterstitialAdapter createInterstitialAdapter(Activity activity) {
        MediaBrixInterstitialAdapter interstitialAdapter = new MediaBrixInterstitialAdapter(this);
        // The activity is stored so load and show can use it without a separate setActivity call.
        interstitialAdapter.activity = activity;
        MediaBrixEventHub.getInstance().interstitialAdapter = interstitialAdapter;
        return interstitialAdapter;
    }

    @Override
    public final void initialize(Context context) {
        // Requires configure to have succeeded, since the key comes from the parsed settings. The
        // initializer ignores repeat calls.
        this.getManager().initialize(context, this.config.key);
    }

    public final MediaBrixInitializer getManager() {
        // Created lazily on first use. Both adapter constructors call this, so they share the same
        // initializer.
        if (this.manager == null) {
            this.manager = new MediaBrixInitializer(MediaBrixEventHub.getInstance());
        }
        return this.manager;
    }
}
