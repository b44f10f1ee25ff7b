/*
 * Contract for banner sources: createView returns a view that is loading and reports failure
 * through FailureListener, the lifecycle methods follow the host, and getTypeId gives a short tag.
 */
package fr.torralio.android.dictionnaires.ads2;

import android.app.Activity;
import android.view.View;

public interface AdProvider {
    enum BannerSize {
        SMART,
        IAB_LEADERBOARD_728x90,
        MED_BANNER_480x60,
        NORMAL_320x50
    }

    interface FailureListener {
        void onAdFailed(View adView, AdProvider provider);
    }

    View createView(Activity act, FailureListener failureListener, BannerSize bannerSize);

    void pause();

    void resume();

    void destroy();

    void reload();

    String getTypeId();
}
