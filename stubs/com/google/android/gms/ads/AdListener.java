// Stand-in for Google Mobile Ads AdListener (the generation with onAdFailedToLoad(int)).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }
}
