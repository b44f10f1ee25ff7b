/*
 * Builds a Google native express ad view for the given ad unit and starts loading it at once with
 * a plain request. It always uses SMART_BANNER size, whatever BannerSize is passed, and sets video
 * to start muted. As in the AdMob banner, only the latest view is held through a weak reference.
 * The lifecycle methods therefore reach that view alone, and do nothing before createView or after
 * the view is collected.
 */
package fr.torralio.android.dictionnaires.ads2;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.VideoOptions;

import java.lang.ref.WeakReference;

public class NativeBanner implements AdProvider {
    private final String adUnitId;

    public NativeBanner(final String adUnitId) {
        this.adUnitId = adUnitId;
    }

    private WeakReference<NativeExpressAdView> adView;

    @Override
    public View createView(final Activity act, final FailureListener failureListener, final BannerSize bannerSize) {
        final NativeExpressAdView nativeAdView = new NativeExpressAdView(act);

        nativeAdView.setVideoOptions(new VideoOptions.Builder()
                .setStartMuted(true)
                .build());

        nativeAdView.setAdUnitId(adUnitId);
        // bannerSize is not consulted; every call uses this size.
        nativeAdView.setAdSize(AdSize.SMART_BANNER);

        adView = new WeakReference<NativeExpressAdView>(nativeAdView);

        nativeAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(final int errorCode) {
                // Reports the view that failed, whichever createView call made it.
                failureListener.onAdFailed(nativeAdView, NativeBanner.this);
            }
        });

        // Unlike AdMobBanner, the request carries no colour extras.
        nativeAdView.loadAd(new AdRequest.Builder().build());
        return nativeAdView;
    }


    @Override
    public void pause() {
        if (adView != null) {
            NativeExpressAdView ad = adView.get();
            if (ad != null) ad.pause();
        }
    }

    @Override
    public void resume() {
        if (adView != null) {
            NativeExpressAdView ad = adView.get();
            if (ad != null) ad.resume();
        }
    }

    @Override
    public void destroy() {
        if (adView != null) {
            NativeExpressAdView ad = adView.get();
            if (ad != null) ad.destroy();
        }
    }

    @Override
    public void reload() {
        if (adView != null) {
            NativeExpressAdView ad = adView.get();
            if (ad != null) {
                // Sends a fresh plain request to the same view rather than building a new one;
                // failures still reach the listener set in createView.
                ad.loadAd(new AdRequest.Builder().build());
            }
        }
    }

    @Override
    public String getTypeId() {
        return "an";
    }
}
