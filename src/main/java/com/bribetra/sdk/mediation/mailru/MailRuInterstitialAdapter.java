/*
 * Adapts the MailRu interstitial SDK to the mediation interstitial interface. The activity must be
 * set, by the network's factory or by setActivity, and parseConfig must run before load, which
 * builds a new ad object from the slot id and activity and starts loading. Load outcomes set the
 * loaded flag and reach the interstitial listener. Show and click events go to the mediation
 * listener in the holder, and a dismissal is reported as a close of this adapter. checkIntegration
 * verifies the manifest entries the SDK needs.
 */
package com.bribetra.sdk.mediation.mailru;

import android.app.Activity;

import com.bribetra.sdk.exception.config.InvalidAdUnitConfigException;
import com.bribetra.sdk.exception.config.MissingAdUnitConfigException;
import com.bribetra.sdk.exception.load.LoadErrorFactory;
import com.bribetra.sdk.mediation.AdNetwork;
import com.bribetra.sdk.mediation.AdUnitConfig;
import com.bribetra.sdk.mediation.MediationAdListener;
import com.bribetra.sdk.mediation.PermissionChecker;
import com.bribetra.sdk.mediation.interstitial.InterstitialAdapter;
import com.bribetra.sdk.mediation.interstitial.InterstitialAdapterListener;
import com.bribetra.sdk.util.manifest.ManifestChecker;
import com.my.target.ads.InterstitialAd;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class MailRuInterstitialAdapter implements InterstitialAdapter {

    Activity activity = null;

    private MailRuNetwork network = null;
    private MailRuAdConfig config = null;

    private InterstitialAd interstitialAd = null;

    /**
     * Set by onLoad and cleared by onNoAd. isReady also needs a live ad object, so it reads false
     * after destroy.
     */
    boolean loaded = false;

    MailRuAdListenerHolder listenerHolder = new MailRuAdListenerHolder(this);
    InterstitialAdapterListener listener = null;

    public MailRuInterstitialAdapter(MailRuNetwork network) {
        this.network = network;
    }
    public final void setAdListener(MediationAdListener listener) {
        this.listenerHolder.listener = listener;
    }

    public final void setInterstitialListener(InterstitialAdapterListener listener) {
        this.listener = listener;
    }

    public final void parseConfig(JSONObject adNetworkConfig) throws InvalidAdUnitConfigException {
        // A null config is reported as missing, naming the network.
        if (adNetworkConfig == null) {
            throw new MissingAdUnitConfigException(this.network.getName());
        }

        this.config = new MailRuAdConfig(adNetworkConfig);
    }

    public final boolean isSupported(int feature) {
        // Returns false for every feature id.
        return false;
    }

    public final AdUnitConfig getConfig() {
        return this.config;
    }

    public final void load() {
        // Replaces any previous ad object. The slot id is narrowed to int, and this.activity must
        // already be set.
        this.interstitialAd = new InterstitialAd((int) this.config.slotId, this.activity);
        this.interstitialAd.setListener(interstitialListener);
        this.interstitialAd.load();
    }

    public final void show() {
        // Calls straight through to the ad object created by load.
        this.interstitialAd.show();
    }

    public final boolean isReady() {
        return this.interstitialAd != null && this.loaded;
    }

    public final void destroy() {
        // The listener is detached before destroy. A second call with no ad object only leaves the
        // field null.
        if (this.interstitialAd != null) {
            this.interstitialAd.setListener(null);
            this.interstitialAd.destroy();
        }

        this.interstitialAd = null;
    }

    public final AdNetwork getNetwork() {
        return this.network;
    }

    public final void checkIntegration() {
        // Declares what the MailRu SDK needs in the manifest, namely two permissions and its ad
        // activity with the listed configChanges, and check() verifies them together.
        ManifestChecker resolver = new ManifestChecker("MailRu", this.activity);
        resolver.requirePermission("android.permission.INTERNET");
        resolver.requirePermission("android.permission.ACCESS_NETWORK_STATE");

        Map<String, String> activityAttributes = new HashMap<>();
        // The attributes required on that activity's manifest entry, keyed by attribute name.
        activityAttributes.put("android:configChanges", "keyboard|keyboardHidden|orientation|screenLayout|uiMode|screenSize|smallestScreenSize");

        resolver.requireActivity("com.my.target.ads.MyTargetActivity", activityAttributes);

        resolver.check();
    }

    public final void setPermissionChecker(PermissionChecker permissionChecker) {

    }

    public final void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Set on each new ad object in load and removed again in destroy.
     */
    private InterstitialAd.InterstitialAdListener interstitialListener = new InterstitialAd.InterstitialAdListener() {
        @Override
        public void onLoad(InterstitialAd interstitialAd) {
            MailRuInterstitialAdapter.this.loaded = true;

            if (MailRuInterstitialAdapter.this.listener != null) {
                MailRuInterstitialAdapter.this.listener.onAdLoaded();
            }
        }

        @Override
        public void onNoAd(String reason, InterstitialAd interstitialAd) {
            MailRuInterstitialAdapter.this.loaded = false;

            if (MailRuInterstitialAdapter.this.listener != null) {
                MailRuInterstitialAdapter.this.listener.onAdLoadFailed(LoadErrorFactory.create(MailRuInterstitialAdapter.this.network, reason));
            }
        }

        @Override
        public void onDismiss(InterstitialAd interstitialAd) {
            if (MailRuInterstitialAdapter.this.listener != null) {
                // Passes this adapter so the receiver knows which interstitial closed.
                MailRuInterstitialAdapter.this.listener.onAdClosed(MailRuInterstitialAdapter.this);
            }
        }

        // Video completion is not forwarded.
        @Override
        public void onVideoCompleted(InterstitialAd interstitialAd) {

        }

        @Override
        public void onShow(InterstitialAd interstitialAd) {
            if (MailRuInterstitialAdapter.this.listenerHolder.listener != null) {
                MailRuInterstitialAdapter.this.listenerHolder.listener.onAdShown();
            }
        }

        @Override
        public void onClick(InterstitialAd interstitialAd) {
            if (MailRuInterstitialAdapter.this.listenerHolder.listener != null) {
                MailRuInterstitialAdapter.this.listenerHolder.listener.onAdClicked();
            }
        }
    };

}
