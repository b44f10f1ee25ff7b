/*
 * Builds and drives the ad views for AdManager. createBanner assembles a RotatingProvider from
 * banner providers chosen by placement, LocalSettings flags and API level, and attaches an
 * AdFailureListener for fallback promotions. It stores the provider as the returned view's tag.
 * The pause, resume, reload, destroy and hide calls all find the provider again through that tag,
 * so they accept only views from createBanner. Interstitial, rewarded and offer ads are each
 * delegated to a single class, and syncBalances copies the Tapjoy currency balance into
 * BalanceStore.
 */
package fr.torralio.android.dictionnaires.ads;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.Tapjoy;

import fr.torralio.android.dictionnaires.AdManager;
import fr.torralio.android.dictionnaires.R;
import fr.torralio.android.dictionnaires.ads2.AdMobBanner;
import fr.torralio.android.dictionnaires.ads2.BribetraBanner;
import fr.torralio.android.dictionnaires.ads2.AdProvider;
import fr.torralio.android.dictionnaires.ads2.EmptyProvider;
import fr.torralio.android.dictionnaires.ads2.InlineBanner;
import fr.torralio.android.dictionnaires.ads2.NativeBanner;
import fr.torralio.android.dictionnaires.ads2.RotatingProvider;
import fr.torralio.android.dictionnaires.ads2.WebBanner;
import fr.torralio.android.dictionnaires.ads.interstitial.AdMobInterstitial;
import fr.torralio.android.dictionnaires.ads.interstitial.BribetraInterstitial;
import fr.torralio.android.dictionnaires.ads.offers.TapjoyOffers;
import fr.torralio.android.dictionnaires.ads.rewarded.AdMobRewardedVideo;
import fr.torralio.android.dictionnaires.bookmarks.LocalSettings;
import fr.torralio.android.dictionnaires.market.BalanceStore;

public final class AdProviderImpl implements AdManager.AdProvider {

    @Override
    public View createBanner(Activity ctx, boolean fixed, AdManager.AdPlacement placement) {
        // fixed asks for the standard 320x50 banner; otherwise the SMART size is used.
        final AdProvider.BannerSize size = fixed ? AdProvider.BannerSize.NORMAL_320x50 : AdProvider.BannerSize.SMART;
        final RotatingProvider prov = new RotatingProvider();
        // PROGRESS has its own provider mix; every other placement shares the default branch.
        switch(placement) {
            case PROGRESS: {
                // With this flag off nothing is added for PROGRESS, and the EmptyProvider fallback
                // below takes over.
                if(LocalSettings.isE2pEnabled()) {
                    if(LocalSettings.isE8Enabled()) {
                        prov.addProvider(new NativeBanner(ctx.getString(R.string.ADMOB_DL_NAT_ID)));
                    }
                    if(LocalSettings.isE7Enabled()) {
                        prov.addProvider(new BribetraBanner());
                    }
                    if(LocalSettings.isE1Enabled()) {
                        prov.addProvider(new AdMobBanner(ctx.getString(R.string.ADMOB_DL_ID)));
                    }
                    // JELLY_BEAN is API 16, so on API 16 and up the inline banner is always part
                    // of the PROGRESS rotation when the outer flag is on.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        prov.addProvider(new InlineBanner(ctx.getString(R.string.MMEDIA_DL_ID)));
                    }
                    // Below KitKat (API 19) an BribetraBanner is added whatever the flag above
                    // says.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        prov.addProvider(new BribetraBanner());
                    }
                    if(LocalSettings.isE3pEnabled()) {
                        prov.addProvider(new WebBanner());
                    }
                }
                break;
            }
            default: {
                // With this flag on, Bribetra is the only provider for the placement; break skips
                // the rest.
                if(LocalSettings.isE5Enabled()) {
                    prov.addProvider(new BribetraBanner());
                    break;
                }
                // Reached only when isE5Enabled is false; AdMob is then always part of the
                // rotation.
                prov.addProvider(new AdMobBanner(ctx.getString(R.string.ADMOB_SEARCH_ID)));
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    prov.addProvider(new InlineBanner(ctx.getString(R.string.MMEDIA_SEARCH_ID)));
                }
                if(LocalSettings.isE3pEnabled()) {
                    prov.addProvider(new WebBanner());
                }
                break;
            }
        }
        // Only PROGRESS with isE2pEnabled false can arrive here with no provider, since the
        // default branch always adds one; the EmptyProvider makes sure the rotation holds at least
        // one provider.
        if(prov.getProviderCount() == 0) {
            prov.addProvider(new EmptyProvider());
        }
        // AdFailureListener handles provider failures by showing an app promotion in the same layout.
        final View layout = prov.createView(ctx, new AdFailureListener(ctx), size);
        // getAdHolder reads this tag back. Views not made by createBanner lack it, and the
        // lifecycle calls then fail.
        layout.setTag(prov);
        return layout;
    }

    /**
     * Does nothing; screen names are not forwarded anywhere here.
     */
    @Override
    public void sendScreen(String screen) {
    }

    @Override
    public void pauseView(View layout) {
        getAdHolder(layout).pause();
    }

    @Override
    public void resumeView(View layout) {
        getAdHolder(layout).resume();
    }

    @Override
    public void reloadBanner(View layout) {
        getAdHolder(layout).reload();
    }

    @Override
    public void destroyView(View layout) {
        getAdHolder(layout).destroy();
    }

    @Override
    public void hideView(View layout) {
        // Pausing hides the container and pauses the current ad; the dialog is not shown again, so
        // its rotation ends too.
        getAdHolder(layout).pause();
        getAdHolder(layout).destroy();
    }

    /**
     * The view must come from createBanner, or its tag is not an AdProvider.
     */
    private static AdProvider getAdHolder(View layout) {
        // A view without a tag makes this null, so the caller's lifecycle call throws a
        // NullPointerException; a tag of any other type throws a ClassCastException here.
        return (AdProvider) layout.getTag();
    }

    @Override
    public AdManager.AdInstance createInterstitial(Activity ctx, AdManager.AdInstance.Callback cb, AdManager.AdPlacement placement) {
        // isE4Enabled selects the Bribetra interstitial; otherwise AdMob serves it.
        return (LocalSettings.isE4Enabled()) ? new BribetraInterstitial(ctx, placement, cb) : new AdMobInterstitial(ctx, placement, cb);
    }

    @Override
    public AdManager.AdInstance createTrackedAd(Activity ctx, AdManager.AdInstance.Callback cb, AdManager.AdPlacement placement) {
        // Every placement uses the same rewarded unit id; the placement is only passed through.
        return new AdMobRewardedVideo(ctx, placement, ctx.getString(R.string.ADMOB_DL_REW_ID), cb);
    }

    @Override
    public AdManager.AdInstance createAd(final Activity ctx, AdManager.AdInstance.Callback cb, AdManager.AdPlacement placement) {
        // Offers always come from Tapjoy, whatever the placement.
        return new TapjoyOffers(ctx, placement, cb);
    }

    @Override
    public void syncBalances(final Activity ctx, final AdManager.AdSyncFallback fallback) {
        // Asynchronous: the method returns before the balance arrives, and the fallback runs only
        // after a successful response.
        Tapjoy.getCurrencyBalance(new TJGetCurrencyBalanceListener() {
            @Override
            public void onGetCurrencyBalanceResponse(String currency, final int balance) {
                Log.d("DICO_APP", "tjbl " + balance);
                // The store write and the fallback are posted to the UI thread, whatever thread
                // Tapjoy answers on.
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The currency name is ignored; the balance goes into the secondary slot.
                        BalanceStore.getInstance(ctx).setSecondary(ctx, balance);
                        if(fallback != null) {
                            fallback.onSyncNoAds();
                        }
                    }
                });
            }
            @Override
            public void onGetCurrencyBalanceResponseFailure(String error) {
                // On failure the stored balance is left unchanged and the fallback is not called.
                Log.d("DICO_APP", "tjbl err "+ error);
            }
        });
    }

}
