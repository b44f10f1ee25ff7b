// Stand-in for the Bribetra SDK's banner view: an empty view (it never shows an ad).
package com.bribetra.sdk;

import android.content.Context;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {
    BribeTraBannerEventListener listener;

    BannerView(Context context) {
        super(context);
    }
}
