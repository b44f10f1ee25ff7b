/*
 * Stands in for an ad that never loads: createView returns a hidden, empty FrameLayout and reports
 * failure at once, so a rotation can move past it; the lifecycle methods do nothing.
 */
package fr.torralio.android.dictionnaires.ads2;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

public class EmptyProvider implements AdProvider {
    @Override
    public View createView(final Activity act, final FailureListener failureListener, final BannerSize bannerSize) {
        final FrameLayout emptyView = new FrameLayout(act);
        emptyView.setVisibility(View.GONE);
        // Activity.runOnUiThread runs the task immediately when already on the UI thread, so the
        // failure may arrive before createView returns.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (failureListener != null) {
                    failureListener.onAdFailed(emptyView, EmptyProvider.this);
                }
            }
        });
        return emptyView;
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
        return "eb";
    }
}
