/*
 * Requests a Millennial Media inline banner into a FrameLayout fixed at 320 by 50
 * density-independent pixels. Failure reaches the FailureListener by two paths. One is the SDK's
 * request-failed callback. The other is any exception while creating, configuring or requesting
 * the ad, in which case the container is hidden and the report is posted to the UI thread. Only
 * failure is acted on; the other callbacks and the lifecycle methods are empty, so nothing is
 * paused, resumed or destroyed through this provider.
 */
package fr.torralio.android.dictionnaires.ads2;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.millennialmedia.InlineAd;

public class InlineBanner implements AdProvider {
    private final String placementId;

    public InlineBanner(final String placementId) {
        this.placementId = placementId;
    }

    @Override
    public View createView(final Activity act, final FailureListener failureListener, final BannerSize bannerSize) {
        InlineAd.AdSize adSize;
        // MED_BANNER_480x60 has no mapping of its own and shares SMART_BANNER with SMART;
        // NORMAL_320x50 takes the default BANNER.
        switch (bannerSize) {
            case IAB_LEADERBOARD_728x90:
                adSize = InlineAd.AdSize.LEADERBOARD;
                break;
            case MED_BANNER_480x60:
                adSize = InlineAd.AdSize.SMART_BANNER;
                break;
            case SMART:
                adSize = InlineAd.AdSize.SMART_BANNER;
                break;
            default:
                adSize = InlineAd.AdSize.BANNER;
                break;
        }

        final FrameLayout container = new FrameLayout(act);

        // try to create a valid MillenialMedia InlineAd
        try {
            // The SDK is given the container, so the view returned to the caller is this
            // FrameLayout, not an SDK view.
            InlineAd inlineAd = InlineAd.createInstance(placementId, container);
            inlineAd.setListener(new InlineAd.InlineListener() {
                @Override
                public void onRequestSucceeded(InlineAd inlineAd) {

                }

                @Override
                public void onRequestFailed(InlineAd inlineAd, InlineAd.InlineErrorStatus errorStatus) {
                    // The null check lets callers pass no listener.
                    if (failureListener != null) {
                        failureListener.onAdFailed(container, InlineBanner.this);
                    }
                }

                @Override
                public void onClicked(InlineAd inlineAd) {

                }

                @Override
                public void onResize(InlineAd inlineAd, int width, int height) {

                }

                @Override
                public void onResized(InlineAd inlineAd, int width, int height, boolean toOriginalSize) {

                }

                @Override
                public void onExpanded(InlineAd inlineAd) {

                }

                @Override
                public void onCollapsed(InlineAd inlineAd) {

                }

                @Override
                public void onAdLeftApplication(InlineAd inlineAd) {

                }
            });
            final DisplayMetrics displayMetrics = act.getResources().getDisplayMetrics();
            // Truncated to whole pixels: at density 1.5, 320 dp and 50 dp become 480 by 75 pixels.
            // The size stays fixed whatever adSize was chosen.
            final int w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320.0F, displayMetrics);
            final int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0F, displayMetrics);
            container.setLayoutParams(new ViewGroup.LayoutParams(w, h));
            inlineAd.request(new InlineAd.InlineAdMetadata().setAdSize(adSize));
        } catch (Exception e) {
            Log.d("NGHS_DICO", "mm", e);
            // Hidden so a failed banner takes no space. The failure goes to the listener rather
            // than up to the caller, so createView still returns the container.
            container.setVisibility(View.GONE);
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (failureListener != null) {
                        failureListener.onAdFailed(container, InlineBanner.this);
                    }
                }
            });
        }
        return container;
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
        return "mm";
    }
}
