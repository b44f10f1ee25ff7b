/*
 * Adapts the MailRu SDK's banner view to the mediation banner interface. parseConfig must run
 * first to supply the slot id; load then builds a fresh view, attaches the shared listener and
 * asks for an ad. The SDK's load outcome sets the loaded flag and goes to the banner listener,
 * while show and click events go to the mediation listener kept in the holder. show starts the
 * view and returns it, and destroy stops and releases it.
 */
package com.bribetra.sdk.mediation.mailru;

import android.content.Context;
import android.view.View;

import com.bribetra.sdk.exception.config.InvalidAdUnitConfigException;
import com.bribetra.sdk.exception.config.MissingAdUnitConfigException;
import com.bribetra.sdk.exception.load.LoadErrorFactory;
import com.bribetra.sdk.mediation.AdNetwork;
import com.bribetra.sdk.mediation.AdUnitConfig;
import com.bribetra.sdk.mediation.MediationAdListener;
import com.bribetra.sdk.mediation.PermissionChecker;
import com.bribetra.sdk.mediation.banner.BannerAdapter;
import com.bribetra.sdk.mediation.banner.BannerAdapterListener;
import com.bribetra.sdk.model.ad.AdRequest;
import com.my.target.ads.MyTargetView;

import org.json.JSONObject;

public final class MailRuBannerAdapter implements BannerAdapter {

    private MailRuNetwork network = null;
    private Context context = null;
    private AdRequest adRequest = null;
    boolean enabled = false;
    private MailRuAdConfig config = null;

    private MyTargetView bannerView = null;

    /**
     * Set by onLoad and cleared by onNoAd. isReady also requires a live view, so it reads false
     * after destroy even if this flag stays true.
     */
    boolean loaded = false;

    MailRuAdListenerHolder listenerHolder = new MailRuAdListenerHolder(this);
    BannerAdapterListener listener = null;

    public MailRuBannerAdapter(MailRuNetwork network, Context context, AdRequest adRequest, boolean enabled) {
        this.network = network;
        this.context = context;
        this.adRequest = adRequest;
        this.enabled = enabled;
    }

    @Override
    public final void setAdListener(MediationAdListener listener) {
        this.listenerHolder.listener = listener;
    }

    @Override
    public final void setPermissionChecker(PermissionChecker permissionChecker) {
        // Do nothing
    }

    @Override
    public final void setBannerListener(BannerAdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public final void parseConfig(JSONObject adNetworkConfig) throws InvalidAdUnitConfigException {
        // A null config is reported as missing rather than invalid, using the network's own name.
        if (adNetworkConfig == null) {
            throw new MissingAdUnitConfigException(this.network.getName());
        }

        this.config = new MailRuAdConfig(adNetworkConfig);
    }

    @Override
    public final boolean isSupported(int feature) {
        // No optional feature is supported; every feature id yields false.
        return false;
    }

    @Override
    public final AdUnitConfig getConfig() {
        return this.config;
    }

    @Override
    public final void load() {
        // Each call creates a new view and replaces the field. The config must already be parsed,
        // because its slot id is read below.
        this.bannerView = new MyTargetView(this.context);
        this.bannerView.setListener(viewListener);
        // The long slot id is narrowed to int for the SDK's init call.
        this.bannerView.init((int) this.config.slotId, null, false);
        this.bannerView.load();
    }

    @Override
    public final View show() {
        // Assumes load has already created the view. start begins display, and the same view is
        // handed back for the caller to attach.
        this.bannerView.start();

        return this.bannerView;
    }

    @Override
    public final boolean isReady() {
        return this.bannerView != null && this.loaded;
    }

    @Override
    public final void destroy() {
        // The listener is detached before destroy, so the SDK is left with no reference back into
        // this adapter. Calling again with no view just leaves the field null.
        if (this.bannerView != null) {
            this.bannerView.stop();
            this.bannerView.setListener(null);
            this.bannerView.destroy();
        }

        this.bannerView = null;
    }

    @Override
    public final AdNetwork getNetwork() {
        return this.network;
    }

    @Override
    public final void checkIntegration() {
        // Do nothing
    }

    /**
     * One listener instance is reused by every view this adapter creates.
     */
    private MyTargetView.MyTargetViewListener viewListener = new MyTargetView.MyTargetViewListener() {

        @Override
        public void onLoad(MyTargetView myTargetView) {
            MailRuBannerAdapter.this.loaded = true;

            if (MailRuBannerAdapter.this.listener != null) {
                MailRuBannerAdapter.this.listener.onAdLoaded();
            }
        }

        @Override
        public void onNoAd(String reason, MyTargetView myTargetView) {
            MailRuBannerAdapter.this.loaded = false;

            if (MailRuBannerAdapter.this.listener != null) {
                // The SDK's reason string is turned into a mediation load error tied to this
                // network.
                MailRuBannerAdapter.this.listener.onAdLoadFailed(LoadErrorFactory.create(MailRuBannerAdapter.this.network, reason));
            }
        }

        @Override
        public void onShow(MyTargetView myTargetView) {
            if (MailRuBannerAdapter.this.listenerHolder.listener != null) {
                MailRuBannerAdapter.this.listenerHolder.listener.onAdShown();
            }
        }

        @Override
        public void onClick(MyTargetView myTargetView) {
            if (MailRuBannerAdapter.this.listenerHolder.listener != null) {
                MailRuBannerAdapter.this.listenerHolder.listener.onAdClicked();
            }
        }

    };

}
