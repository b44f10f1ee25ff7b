/*
 * Registers MailRu with the mediation layer. configure parses the network settings, and the
 * factory methods build banner and interstitial adapters bound to this network, while rewarded
 * requests get null. The version and availability answers are fixed constants, and initialize does
 * nothing.
 */
package com.bribetra.sdk.mediation.mailru;

import android.app.Activity;
import android.content.Context;

import com.bribetra.sdk.exception.config.InvalidNetworkSettingsException;
import com.bribetra.sdk.mediation.AdNetwork;
import com.bribetra.sdk.mediation.AdNetworkSettings;
import com.bribetra.sdk.mediation.banner.BannerAdapter;
import com.bribetra.sdk.mediation.interstitial.InterstitialAdapter;
import com.bribetra.sdk.mediation.rewarded.RewardedAdapter;
import com.bribetra.sdk.model.ad.AdRequest;
import com.my.target.SDKVersion;

import org.json.JSONObject;

public final class MailRuNetwork implements AdNetwork {

    private MailRuSettings config = null;

    public MailRuNetwork() {
        // Touching the SDK class makes construction fail with a class-loading error if the MailRu
        // SDK is absent.
        SDKVersion.class.getSimpleName();
    }

    public final void configure(Context context, JSONObject adNetworkSettings) throws InvalidNetworkSettingsException {
        // The context is ignored. isConfigured turns true only once these settings parse without
        // throwing.
        this.config = new MailRuSettings(adNetworkSettings);
    }

    public final boolean isConfigured() {
        return this.config != null;
    }

    public final AdNetworkSettings getSettings() {
        return this.config;
    }

    public final String getName() {
        return "MailRu";
    }

    public final String getSdkVersion(Context context) {
        return "4.5.10";
    }

    public final boolean isSdkAvailable() {
        return true;
    }

    public final boolean supportsNativeAds() {
        return false;
    }

    public final BannerAdapter createBannerAdapter(Context context, AdRequest adRequest, boolean refreshType) {
        return new MailRuBannerAdapter(this, context, adRequest, refreshType);
    }

    public final RewardedAdapter createRewardedAdapter(Activity activity) {
        return null;
    }

    public final InterstitialAdapter createInterstitialAdapter(Activity activity) {
        MailRuInterstitialAdapter adapter = new MailRuInterstitialAdapter(this);
        // The activity is stored before returning, so load and checkIntegration can use it without
        // a separate setActivity call.
        adapter.activity = activity;
        return adapter;
    }

    public final void initialize(Context context) {

    }

}
