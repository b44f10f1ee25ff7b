/*
 * Shows an HTML banner in a WebView sized 320 by 50 dp and refreshes it on a timer. The URL is
 * built from decodeUrl, the language from the lg string resource and a timestamp. Each page that
 * finishes without error is made visible, counted as an impression, and queues the next reload
 * through ReloadHandler after refreshSeconds. Taps on links leave the WebView and open through an
 * ACTION_VIEW intent. pause stops the timer, resume reloads at once, and destroy cancels the timer
 * and destroys the WebView.
 */
package fr.torralio.android.dictionnaires.ads2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import fr.torralio.android.dictionnaires.Analytics;
import fr.torralio.android.dictionnaires.R;

import java.lang.ref.WeakReference;

public class WebBanner implements AdProvider {
    private ReloadHandler reloadHandler = null;

    @Override
    public View createView(final Activity act, final FailureListener failureListener, final BannerSize bannerSize) {
        // Forwards to the Context overload, which callers without an Activity can also use;
        // analytics events are then skipped.
        return createView((Context) act, failureListener, bannerSize);
    }

    public View createView(final Context act, final FailureListener failureListener, final BannerSize bannerSize) {
        // Only NORMAL_320x50 and SMART are accepted, matching the fixed 320 by 50 dp box below;
        // any other size throws before anything is built.
        if (bannerSize != BannerSize.NORMAL_320x50 && bannerSize != BannerSize.SMART) {
            throw new IllegalArgumentException();
        }

        // Read before the first reload, which puts it in the query; until then the field keeps its
        // default.
        language = act.getString(R.string.lg);


        final FrameLayout container = new FrameLayout(act);
        final DisplayMetrics displayMetrics = act.getResources().getDisplayMetrics();
        final int w = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320.0F, displayMetrics);
        // At density 2.0 the box is 640 by 100 pixels; values are truncated to whole pixels.
        final int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0F, displayMetrics);
        container.setLayoutParams(new ViewGroup.LayoutParams(w, h));

        // A new handler on each call, bound to the calling thread, which needs a Looper.
        reloadHandler = new ReloadHandler(this);
        webView = new WebView(act);
        webView.setVisibility(View.INVISIBLE);
        webView.setWebViewClient(new WebViewClient() {
            // Set by any error during a load and cleared when the next page starts, so
            // onPageFinished can tell a clean load from a failed one.
            boolean failed = false;

            @Override
            public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
                failed = true;
                // The createView listener takes precedence; the WebAdListener field is used only
                // when none was passed.
                if (failureListener != null)
                    failureListener.onAdFailed(container, WebBanner.this);
                else if (listener != null) listener.onAdFailed(container, WebBanner.this);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                try {
                    if (act instanceof Activity) {
                        Analytics.trackEvent((Activity) act, "iba", "clk", "u" + url.hashCode(), null);
                    }
                    if (listener != null) {
                        listener.onAdClicked(container, WebBanner.this);
                    }
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    act.startActivity(i);
                } catch (Throwable t) {
                    Log.d("NGHS_IBAD", "cl", t);
                }
                // Returning true keeps the WebView on the banner page; the link opens outside, and
                // any error there is only logged.
                return true;
            }

            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                failed = false;
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                if (!failed) {
                    webView.setVisibility(View.VISIBLE);
                    if (act instanceof Activity) {
                        Analytics.trackEvent((Activity) act, "iba", "imp", "u" + url.hashCode(), null);
                    }
                    // Each successful load queues the next refresh in place of a queued one, unless
                    // paused. With the default 90 s the delay is 90000 ms.
                    reloadHandler.removeMessages(0);
                    if (!paused) reloadHandler.sendEmptyMessageDelayed(0, refreshSeconds * 1000);
                    if (listener != null) {
                        listener.onAdImpression(container, WebBanner.this);
                    }
                }
            }
        });
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                // Consuming long presses keeps the WebView's default long-press handling from
                // running.
                return true;
            }
        });
        container.addView(webView, w, h);
        reload();
        return container;
    }

    @Override
    public void pause() {
        // Cancels the queued refresh. A load already in progress still finishes but queues none.
        paused = true;
        if (reloadHandler != null) reloadHandler.removeMessages(0);
    }

    @Override
    public void resume() {
        paused = false;
        reload();
    }

    @Override
    public void destroy() {
        // Cancels the queued refresh and destroys the WebView.
        if (reloadHandler != null) reloadHandler.removeMessages(0);
        if (webView != null) webView.destroy();
    }

    @Override
    public void reload() {
        if (webView != null) {
            webView.setVisibility(View.INVISIBLE);
            // The timestamp changes on every call, so each load requests a distinct URL.
            webView.loadUrl(decodeUrl() + "?l=" + language + "&t=" + System.currentTimeMillis());
        }
    }

    @Override
    public String getTypeId() {
        return "iba";
    }

    private WebView webView;
    private WebAdListener listener;
    private String url = null;
    private String language = "en";
    private int refreshSeconds = 90;
    private boolean paused = false;

    private static final byte[] encodedUrl = new byte[]{
            (byte) 0x19, (byte) 0x04, (byte) 0x07, (byte) 0x02,
            (byte) 0x4F, (byte) 0x5B, (byte) 0x58, (byte) 0x05,
            (byte) 0x0D, (byte) 0x19, (byte) 0x0F, (byte) 0x13,
            (byte) 0x1E, (byte) 0x48, (byte) 0x51, (byte) 0x10,
            (byte) 0x06, (byte) 0x08, (byte) 0x10, (byte) 0x4C,
            (byte) 0x03, (byte) 0x16, (byte) 0x48, (byte) 0x0F, (byte) 0x0B, (byte) 0x09, (byte) 0x44,
            (byte) 0x18, (byte) 0x43, (byte) 0x04, (byte) 0x1B, (byte) 0x03,
    };

    /**
     * XORs each byte with a fixed constant and with the low eight bits of its index. The result is
     * cached in url, so the work runs once per instance. The conversion to String uses the
     * platform default charset.
     */
    private String decodeUrl() {
        if (url == null) {
            byte[] u = new byte[encodedUrl.length];
            for (int i = 0; i < encodedUrl.length; i++) {
                u[i] = (byte) (encodedUrl[i] ^ (byte) (0x71) ^ (byte) (i & 0xFFFFFF));
            }
            url = new String(u);
        }
        return url;
    }

    /**
     * Adds impression and click notices to the failure notice for callers that want them.
     */
    public interface WebAdListener extends FailureListener {
        void onAdImpression(View adView, AdProvider provider);

        void onAdClicked(View adView, AdProvider provider);
    }

    /**
     * Holds the banner weakly, so a queued refresh does not keep it reachable; once the banner is
     * collected, messages are ignored.
     */
    private static class ReloadHandler extends Handler {
        final WeakReference<WebBanner> owner;

        public ReloadHandler(final WebBanner banner) {
            owner = new WeakReference<WebBanner>(banner);
        }

        @Override
        public void handleMessage(final Message msg) {
            WebBanner banner = owner.get();
            if (banner != null) {
                try {
                    switch (msg.what) {
                        case 0:
                            // Reload hides the view and loads again; onPageFinished then queues
                            // the following refresh, closing the loop.
                            banner.reload();
                            break;
                    }
                    super.handleMessage(msg);
                } catch (Throwable t) {
                    Log.w("NGHS_IBAD", "hm", t);
                }
            }
        }
    }


}
