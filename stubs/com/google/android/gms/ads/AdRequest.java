// Stand-in for Google Mobile Ads AdRequest: a request that carries nothing anywhere.
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {
    /** The error code the stand-ins report: no ad to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    AdRequest() {
    }

    public static final class Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
