/*
 * Shows a BribeTra SDK banner stacked over a placeholder view inside one FrameLayout. The banner
 * stays invisible until the SDK calls a(BannerView), which hides the placeholder and reveals the
 * ad. Tapping the placeholder opens the paid app's market page and logs an analytics event.
 * Failures from either two-argument callback reach the FailureListener at most once per createView
 * call. Pause, resume, destroy and reload do nothing, so this provider does not forward the host's
 * lifecycle to the banner.
 */
package fr.torralio.android.dictionnaires.ads2;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bribetra.sdk.BribeTra;
import com.bribetra.sdk.BribeTraBannerEventListener;
import com.bribetra.sdk.BannerView;

import fr.torralio.android.dictionnaires.Analytics;
import fr.torralio.android.dictionnaires.AppUtils;
import fr.torralio.android.dictionnaires.ads.AdSelector;

import java.lang.ref.WeakReference;

public class BribetraBanner implements AdProvider {
    private WeakReference<BannerView> adView;

    @Override
    public View createView(final Activity act, final FailureListener failureListener, final BannerSize bannerSize) {
        BribeTra.Banner.Size adSize;
        // The three larger sizes all map to the SDK's automatic size; NORMAL_320x50 and anything
        // else get the fixed 320x50 size.
        switch (bannerSize) {
            case IAB_LEADERBOARD_728x90:

                adSize = BribeTra.Banner.Size.BANNER_AUTO;
                break;
            case MED_BANNER_480x60:
                adSize = BribeTra.Banner.Size.BANNER_AUTO;
                break;
            case SMART:
                adSize = BribeTra.Banner.Size.BANNER_AUTO;
                break;
            default:
                adSize = BribeTra.Banner.Size.BANNER_320x50;
                break;
        }

        // Full width with height wrapped to content; callers place this returned layout, not the
        // banner itself.
        final FrameLayout allLayout = new FrameLayout(act);
        ViewGroup.LayoutParams layoutParams =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        allLayout.setLayoutParams(layoutParams);

        final BannerView ad = BribeTra.Banner.createView(act, adSize);
        allLayout.addView(ad, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // show ad only when ready
        ad.setVisibility(View.INVISIBLE);
        final View noAdsView = AdSelector.createNoAdsView(act, allLayout);
        noAdsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AppUtils.openMarketPage(act, "fr.torralio.android.paid.dictionnaires");
                Analytics.trackEvent(act, "home_ad", "click", "fr.torralio.android.paid.dictionnaires", null);
            }
        });

        // Read only in the failure callback; the lifecycle methods of this class do not use it.
        adView = new WeakReference<BannerView>(ad);

        BribeTra.Banner.setEventListener(ad, new BribeTraBannerEventListener() {
            // Lives in this listener instance, so each createView call gets its own once-only
            // flag.
            boolean failureReported = false;

            @Override
            public void a(BannerView eBanner) {
                noAdsView.setVisibility(View.INVISIBLE);
                ad.setVisibility(View.VISIBLE);
            }

            @Override
            public void c(BannerView eBanner) {
            }

            @Override
            public void b(BannerView eBanner) {
            }

            @Override
            public void a(BannerView eBanner, String description) {
                // Routes both two-argument callbacks through the same once-only report.
                b(eBanner, description);
            }

            @Override
            public void b(BannerView eBanner, String description) {
                // report the failure only once
                if (!failureReported) {
                    failureListener.onAdFailed(adView.get(), BribetraBanner.this);
                }
                failureReported = true;
            }
        });

        ad.setBackgroundColor(Color.BLACK);
        // Loading starts only after the listener is attached, so the callbacks above are in place
        // before any load begins.
        BribeTra.Banner.load(ad);

        return allLayout;
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void reload() {
    }

    @Override
    public String getTypeId() {
        return "aic";
    }
}
