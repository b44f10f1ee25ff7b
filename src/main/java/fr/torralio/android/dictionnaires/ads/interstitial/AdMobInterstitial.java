/*
 * Loads a single AdMob interstitial for the current activity and shows it on request. load builds
 * a fresh ad with the unit id from the app resources and registers a listener whose only handled
 * event is a failed load, which drops the ad and reports onLoaded to the callback. show displays
 * the ad only once it has finished loading.
 */
package fr.torralio.android.dictionnaires.ads.interstitial;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import fr.torralio.android.dictionnaires.AdManager;
import fr.torralio.android.dictionnaires.R;

public class AdMobInterstitial extends AdManager.AdInstance {

    private InterstitialAd interstitialAd;
    private final AdManager.AdInstance fallback = null;

    public AdMobInterstitial(Activity activity, AdManager.AdPlacement placement, Callback listener) {
        super(activity, placement, listener);
    }

    @Override
    public void load() {
        final Activity activity = getActivity();
        if (activity != null) {
            interstitialAd = new InterstitialAd(activity);
            interstitialAd.setAdUnitId(activity.getString(R.string.ADMOB_INT_ID));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.d("NGHS_DICO", "no int " + errorCode);
                    // Clearing the ad makes later show calls do nothing for this failed load.
                    interstitialAd = null;
                    if (listener != null) {
                        listener.onLoaded(AdMobInterstitial.this);
                    }
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }

    @Override
    public void show() {
        // show does nothing if load never ran, the activity was gone at load time, the load
        // failed, or loading is still in progress.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else if (fallback != null) {
            fallback.show();
        }
    }
}
