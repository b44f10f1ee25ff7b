// Stand-in for the Google Mobile Ads banner AdView (see BaseAdView: never shows an ad).
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context);
    }
}
