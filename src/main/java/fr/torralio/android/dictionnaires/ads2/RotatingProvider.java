/*
 * Chains several providers behind one FrameLayout, showing one at a time in the order they were
 * added. createView stores the listener, size and activity, then calls reload, which destroys
 * whatever is shown and starts again from the first provider. Each provider's failure posts
 * message 0 to a Handler; handling it destroys the failed provider, moves the index on and shows
 * the next. When the index passes the last provider, the caller's listener is told the whole
 * rotation failed. Lifecycle calls reach only the current provider, and destroy clears the
 * container, which stops showCurrent.
 */
package fr.torralio.android.dictionnaires.ads2;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import fr.torralio.android.dictionnaires.Analytics;

import java.lang.ref.WeakReference;
import java.util.Vector;

public class RotatingProvider implements AdProvider {
    /**
     * Order of addition is rotation order; 4 is only the initial capacity. Duplicates are allowed,
     * and the same provider would then be tried twice.
     */
    private final Vector<AdProvider> providers = new Vector<AdProvider>(4);
    private int currentIndex = 0;
    /**
     * Null before createView and after destroy; showCurrent does nothing while it is null.
     */
    private FrameLayout container;
    private FailureListener listener;
    private BannerSize size;
    /**
     * Built along with the object, so construction needs a thread with a Looper; messages are
     * handled on that thread.
     */
    private final RefreshHandler handler = new RefreshHandler(this);

    public void addProvider(final AdProvider provider) {
        providers.add(provider);
    }

    public int getProviderCount() {
        return providers.size();
    }

    @Override
    public View createView(final Activity act, final FailureListener failureListener, final BannerSize bannerSize) {
        this.listener = failureListener;
        this.size = bannerSize;
        activity = act;
        container = new FrameLayout(act);
        reload();
        return container;
    }

    @Override
    public void pause() {
        try {
            if (container != null) {
                // Hides the whole slot while paused; resume shows it again.
                container.setVisibility(View.INVISIBLE);
            }
            AdProvider p = currentProvider();
            if (p != null) {
                p.pause();
            }
        } catch (Throwable t) {
            Log.d("NGHS_DICO", "med", t);
        }
    }

    private Activity activity;

    @Override
    public void resume() {
        try {
            if (container != null) {
                container.setVisibility(View.VISIBLE);
            }
            AdProvider p = currentProvider();
            if (p != null) {
                p.resume();
            }
        } catch (Throwable t) {
            Log.d("NGHS_DICO", "med", t);
        }
    }

    @Override
    public void destroy() {
        try {
            AdProvider p = currentProvider();
            if (p != null) {
                p.destroy();
            }
            // ends the rotation: later reloads, such as a pending fallback refresh, do nothing
            container = null;
        } catch (Throwable t) {
            Log.d("NGHS_DICO", "med", t);
        }
    }

    @Override
    public void reload() {
        try {
            // Every reload, including resume-free refreshes from callers, restarts from the first
            // provider: a failure still queued is dropped and the provider shown is destroyed.
            handler.removeMessages(0);
            AdProvider p = currentProvider();
            if (p != null) {
                p.destroy();
            }
            currentIndex = 0;
            showCurrent();
        } catch (Throwable t) {
            Log.d("NGHS_DICO", "med", t);
        }
    }

    void advance() {
        // The failed provider is destroyed before the next one replaces its view.
        AdProvider p = currentProvider();
        if (p != null) {
            p.destroy();
        }
        currentIndex++;
    }

    void showCurrent() {
        if (container != null) {
            AdProvider provider = currentProvider();
            if (provider == null) {
                // Reached once every provider has failed. With three providers, three failures
                // take the index from 0 to 3, past the end, and the outer listener gets the
                // container. An empty list fails on the first showCurrent.
                listener.onAdFailed(container, this);
            } else {
                // on failure, move on to the next provider
                FailureListener failureListener = new FailureListener() {
                    @Override
                    public void onAdFailed(final View adView, final AdProvider provider) {
                        Log.d("NGHS_DICO", "onNoAd  " + provider.getClass().getCanonicalName());
                        // Removing before sending folds several reports into one advance. Posting
                        // instead of advancing here also lets createView and addView finish first
                        // when a provider, such as EmptyProvider, reports failure synchronously.
                        handler.removeMessages(0);
                        handler.sendEmptyMessage(0);
                    }
                };
                // Logged once per attempt, labelled with the provider's type id.
                Analytics.trackEvent(activity, "med_ad", "refresh", provider.getTypeId(), null);
                final View adView = provider.createView(activity, failureListener, size);
                // Replaces the view the previous provider showed. That provider is already destroyed.
                container.removeAllViews();
                container.addView(adView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            }
        }
    }

    private AdProvider currentProvider() {
        // An index past either end yields null, which callers treat as no provider.
        if (currentIndex >= 0 && currentIndex < providers.size()) {
            return providers.get(currentIndex);
        }
        return null;
    }

    private static class RefreshHandler extends Handler {
        final WeakReference<RotatingProvider> owner;

        public RefreshHandler(final RotatingProvider rotation) {
            owner = new WeakReference<RotatingProvider>(rotation);
        }

        @Override
        public void handleMessage(final Message msg) {
            RotatingProvider rotation = owner.get();
            if (rotation != null) {
                try {
                    switch (msg.what) {
                        case 0:
                            rotation.advance();
                            rotation.showCurrent();

                            break;
                    }
                } catch (Throwable t) {
                    Log.w("NGHS_DICO", "hm", t);
                }
            }
        }
    }

    @Override
    public String getTypeId() {
        return "*";
    }

}
