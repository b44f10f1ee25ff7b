// Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api.GoogleApiClient):
// the builder the app calls; the client connects to nothing.
package com.google.android.gms.common.api;

import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private GoogleApiClient() {
    }

    public static final class Builder {
        public Builder(FragmentActivity activity) {
        }

        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
