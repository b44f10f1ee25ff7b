/*
 * Builds one Google Mobile Ads banner for each createView call, maps the shared BannerSize values
 * onto AdMob sizes, and starts loading it at once with a request that carries white-on-black
 * colour extras. Only the most recent view is remembered, through a weak reference. Pause, resume,
 * destroy and reload act on that view alone, and do nothing before the first createView or once
 * the view has been collected. A failed load goes to the caller's FailureListener along with this
 * provider.
 */
package fr.torralio.android.dictionnaires.ads2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;

public class AdMobBanner implements AdProvider {
    private final String adUnitId;

    public AdMobBanner(final String adUnitId) {
        this.adUnitId = adUnitId;
    }

    private WeakReference<AdView> adView;

    @Override
    public View createView(final Activity act, final FailureListener failureListener, final BannerSize bannerSize) {
        AdSize adSize;
        // NORMAL_320x50 and any other value fall to the default, the standard BANNER size.
        switch (bannerSize) {
            case IAB_LEADERBOARD_728x90:
                adSize = AdSize.LEADERBOARD;
                break;
            case MED_BANNER_480x60:
                adSize = AdSize.FULL_BANNER;
                break;
            case SMART:
                adSize = AdSize.SMART_BANNER;
                break;
            default:
                adSize = AdSize.BANNER;
                break;
        }


        final AdView bannerView = new AdView(act);
        bannerView.setAdSize(adSize);
        bannerView.setAdUnitId(adUnitId);

        // Replaces any earlier reference, so a view from an older createView call no longer
        // receives lifecycle calls from this provider.
        adView = new WeakReference<AdView>(bannerView);

        bannerView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(final int errorCode) {
                // Reports the view that failed, whichever createView call made it.
                failureListener.onAdFailed(bannerView, AdMobBanner.this);
            }
        });

        bannerView.setBackgroundColor(Color.BLACK);
        bannerView.loadAd(buildAdRequest(act));
        return bannerView;
    }


    /**
     * Packs colour extras for the AdMob adapter as six-digit hex strings: white text, black
     * background and light grey links, matching the black background set in createView.
     */
    public static AdRequest buildAdRequest(final Context ctx) {
        AdRequest.Builder builder = new AdRequest.Builder();

        Bundle extras = new Bundle();
        extras.putString("color_text", "FFFFFF");
        extras.putString("color_bg", "000000");
        extras.putString("color_link", "CCCCCC");

        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        return builder.build();
    }

    @Override
    public void pause() {
        if (adView != null) {
            AdView ad = adView.get();
            if (ad != null) ad.pause();
        }
    }

    @Override
    public void resume() {
        if (adView != null) {
            AdView ad = adView.get();
            if (ad != null) ad.resume();
        }
    }

    @Override
    public void destroy() {
        if (adView != null) {
            AdView ad = adView.get();
            if (ad != null) ad.destroy();
        }
    }

    @Override
    public void reload() {
        if (adView != null) {
            AdView ad = adView.get();
            if (ad != null) {
                // Reuses the view's own context, so reloading needs no Activity from the caller.
                ad.loadAd(buildAdRequest(ad.getContext()));
            }
        }
    }

    @Override
    public String getTypeId() {
        return "am";
    }
}
