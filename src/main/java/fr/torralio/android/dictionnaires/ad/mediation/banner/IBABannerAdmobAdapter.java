package fr.torralio.android.dictionnaires.ad.mediation.banner;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;

import fr.torralio.android.common.StringHelper;

/**
 * Adapter qui sait afficher la pub IBA comme pub Admob.<br>
 * Il implémente l'ancienne et la nouvelle API de médiation.
 */
public class IBABannerAdmobAdapter implements CustomEventBanner, com.google.android.gms.ads.mediation.customevent.CustomEventBanner, BannerEventListener {
	private BannerLoader bannerLoader;
	private CustomEventBannerListener listener;
	/**
	 * Holds the com.google.android.gms listener; only the six-argument requestBannerAd sets it,
	 * while listener holds the com.google.ads one.
	 */
	private com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener gmsListener;

	private static int parseRefreshSeconds(final String value) {
		// Falls back to 60 when the value does not parse, e.g. "abc" or null gives 60 and "30"
		// gives 30.
		int ret = 60;
		try {
			ret = Integer.parseInt(value);
		} catch (Exception e) {
			// NOOP
		}
		return ret;
	}

	/**
	 * Paramètre attendu : "identifiant;rafraîchissement".
	 */
	private void loadBanner(final Context context, final String label) {
		final String paramString = StringHelper.normalize(label);
		final String[] fields = paramString.split(";");

		bannerLoader = new BannerLoader();

		if (fields != null) {
			if (fields.length > 0) {
				// An empty first field gives a null ad id, e.g. ";30" sets no id and a refresh of
				// 30.
				bannerLoader.setAdId(StringHelper.isEmpty(fields[0]) ? null : fields[0]);
			}

			// Without a second field the refresh interval is left at the loader's own value.
			if (fields.length > 1) {
				bannerLoader.setRefreshInterval(parseRefreshSeconds(fields[1]));
			}
		}

		// Set before load() so any callback it triggers reaches this adapter.
		bannerLoader.setListener(this);
		// Always 320x50, whatever size was requested.
		bannerLoader.load(context, this, BannerSize.NORMAL_320x50);
	}

	/************* INTERFACE BannerEventListener **************/
	@Override
	/**
	 * Indique que l'utilisateur a cliqué sur la vue de pub.<br>
	 * On indique à AdMob que la pub a été cliquée et que l'application quitte.
	 */
	public final void onBannerClicked() {
		// Any Throwable thrown by the mediation callbacks is swallowed so it never propagates back
		// into the loader.
		try {
			// If both listeners are set, only listener is notified.
			if (listener != null) {
				listener.onClick();
				listener.onPresentScreen();
				listener.onLeaveApplication();
			} else if (gmsListener != null) {
				gmsListener.onAdClicked();
				gmsListener.onAdLeftApplication();
			}
		} catch (Throwable t) {
			// NOOP
		}
	}

	@Override
	/**
	 * Indique que la vue de pub a été chargée dans le loader.<br>
	 * On transmet donc celle-ci à AdMob.
	 */
	public final void onBannerReceived(final View bannerView) {
		if (listener != null) {
			listener.onReceivedAd(bannerView);
		} else if (gmsListener != null) {
			gmsListener.onAdLoaded(bannerView);
		}
	}

	@Override
	/**
	 * Indique que la vue de pub a échoué au chargement dans le loader.<br>
	 * On transmet donc cette nouvelle à AdMob.
	 */
	public final void onBannerFailed(final View bannerView, final ErrorCode errorcode) {
		// The gms listener always receives ERROR_CODE_NETWORK_ERROR, whatever errorcode the loader
		// reported.
		if (listener != null) {
			listener.onFailedToReceiveAd();
		} else if (gmsListener != null) {
			gmsListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
		}
	}

	@Override
	/**
	 * Nettoyage
	 */
	public void destroy() {
		bannerLoader.destroy();
		bannerLoader = null;
		listener = null;
		gmsListener = null;
	}

	@Override
	public void onDestroy() {
		this.destroy();
	}

	@Override
	public void onPause() {
		// bannerLoader is null before any request and after destroy().
		if (bannerLoader != null) {
			bannerLoader.pause();
		}
	}

	@Override
	public void onResume() {
		if (bannerLoader != null) {
			bannerLoader.resume();
		}
	}

	/*************ADMOB **************/

	@Override
	/**
	 * Chargement de la pub via la nouvelle API.
	 */
	public void requestBannerAd(Context context, com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener listener_, String serverParameter, AdSize adSize_, MediationAdRequest mediationAdRequest, Bundle bundle) {
		gmsListener = listener_;
		loadBanner(context, serverParameter);
	}

	@Override
	/**
	 * Chargement de la pub via l'ancienne API.
	 */
	public void requestBannerAd(final CustomEventBannerListener listener, final Activity activity, final String label, final String serverParameter, final com.google.ads.AdSize adSize, com.google.ads.mediation.MediationAdRequest mrequest, Object customEventExtra) {
		this.listener = listener;
		this.loadBanner(activity, serverParameter);
	}
	/*************FIN ADMOB **************/
}
