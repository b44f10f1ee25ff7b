/*
 * Adapts an SDK interstitial to AdManager.AdInstance. load hands the activity and a callback
 * object to the SDK; only the callback method taking an error string has a body, and it reports
 * onLoaded to the listener. show calls into the SDK only when a check on the activity returns
 * true.
 */
package fr.torralio.android.dictionnaires.ads.interstitial;

import android.app.Activity;

import com.bribetra.sdk.a_2;
import com.bribetra.sdk.c_2;

import fr.torralio.android.dictionnaires.AdManager;

/**
 * Interstitial driven through the Bribetra SDK. Both load and show do nothing when the activity is
 * no longer available.
 */
public class BribetraInterstitial extends AdManager.AdInstance {

    public BribetraInterstitial(Activity activity, AdManager.AdPlacement placement, Callback listener) {
        super(activity, placement, listener);
    }

    @Override
    public void load() {
        Activity activity = getActivity();
        if (activity != null) {
            a_2.b.a(activity);
            a_2.b.a(new c_2() {
                @Override
                public void a() {
                }

                @Override
                public void b() {
                }

                @Override
                public void a(String error) {
                    // The error path tells the caller this load is over; the other callback
                    // methods leave the listener untouched.
                    if (listener != null) {
                        listener.onLoaded(BribetraInterstitial.this);
                    }
                }

                @Override
                public void c() {
                }

                @Override
                public void d() {
                }
            });
        }
    }

    @Override
    public void show() {
        Activity activity = getActivity();
        if (activity != null) {
            // When the check is false, show returns without queuing anything for later.
            if (a_2.b.c(activity)) {
                a_2.b.b(activity);
            }
        }
    }
}
