// Stand-in for the Bribetra SDK's banner listener: a(view) = ready, a(view, s) and b(view, s) =
// failure, b(view) and c(view) other events. The stand-in only calls a(view) and b(view, s).
package com.bribetra.sdk;

public interface BribeTraBannerEventListener {
    void a(BannerView view);

    void b(BannerView view);

    void c(BannerView view);

    void a(BannerView view, String description);

    void b(BannerView view, String description);
}
