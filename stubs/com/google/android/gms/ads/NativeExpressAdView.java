// Stand-in for the Google Mobile Ads NativeExpressAdView (see BaseAdView: never shows an ad).
package com.google.android.gms.ads;

import android.content.Context;

public final class NativeExpressAdView extends BaseAdView {
    public NativeExpressAdView(Context context) {
        super(context);
    }

    public void setVideoOptions(VideoOptions options) {
    }
}
