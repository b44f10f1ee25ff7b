/*
 * Routes all ad requests through one pluggable AdProvider held in a static field, so callers never
 * touch a concrete ad library. Banners are placed in the activity's ad holder layout, and
 * interstitials, tracked ads and plain ads come back as AdInstance objects. Most calls catch and
 * log what the provider throws. Interstitials are gated by a percentage chance read from
 * LocalSettings. A shared skip counter, raised by progress callbacks on PROGRESS placements,
 * swallows that many later showInstance calls. setProvider must run before the other calls do
 * anything useful.
 */
package fr.torralio.android.dictionnaires;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import fr.torralio.android.dictionnaires.bookmarks.LocalSettings;
import fr.torralio.android.dictionnaires.market.BalanceStore;
import fr.torralio.android.dictionnaires.res.R;
import fr.torralio.android.util.TrigTables;

import java.lang.ref.WeakReference;

/**
 * Static facade over a single AdProvider. Without a provider, every call is a no-op returning
 * null, except syncBalances, which calls the fallback.
 */
public final class AdManager {
  /**
   * The provider shared by every static method. It is null until setProvider runs, and the methods
   * that check it then return null or do nothing.
   */
  private static AdProvider provider = null;
  /**
   * Number of upcoming eligible showInstance calls to swallow instead of showing. The progress
   * callbacks of PROGRESS-placed ads set it to progress + 1, and each swallowed show takes one
   * off.
   */
  private static int skipCounter = 0;

  public static void setProvider(final AdProvider provider) {
    AdManager.provider = provider;
  }

  public static AdProvider getProvider() {
    return provider;
  }

  /**
   * Creates a banner through the provider and appends it, centred horizontally at its wrapped
   * size, to the LinearLayout with id ad_holder. Exceptions are logged, not thrown.
   */
  public static View addAdToLayout(final Activity activity, boolean loadProgress, final AdPlacement placement) {
    if (provider == null) return null;
    View ad = null;
    try {
      final LinearLayout layout = (LinearLayout) activity.findViewById(R.id.ad_holder);
      final LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      adParams.gravity = Gravity.CENTER_HORIZONTAL;
      // The banner is assigned to ad before addView runs, so if adding fails the created view is
      // still returned, unattached.
      layout.addView(ad = provider.createBanner(activity, loadProgress, placement), adParams);
    }
    catch (Exception ex) {
      Log.w("NGHS_DICO", "AdCreator::addAdToAdLayout()", ex);
    }
    return ad;
  }

  /**
   * Same banner creation without attaching it, so the caller places the view. Any Throwable, not
   * only Exception, is logged and yields null.
   */
  public static View createBanner(final Activity activity, boolean loadProgress, final AdPlacement placement) {
    View ret = null;
    if (provider != null) {
      try {
        ret = provider.createBanner(activity, loadProgress, placement);
      }
      catch (Throwable t) {
        Log.d("NGHS_DICO", "", t);
      }
    }
    return ret;
  }

  /**
   * Returns a loaded interstitial or null, with a chance that depends on placement: PROGRESS uses
   * the P2 setting, SETTINGS the P1 setting, and SEARCH always uses 100.
   */
  public static AdInstance createInterstitial(final Activity activity, final AdPlacement placement, final AdInstance.Callback listener) {
    AdInstance ret = null;
    if (provider != null) {
      try {
        final int proba;
        switch (placement) {
          case PROGRESS:
            proba = LocalSettings.getP2Value();
            break;
          case SETTINGS:
            proba = LocalSettings.getP1Value();
            break;
          default:
            proba = 100;
            break;
        }
        // The ad is created and loaded before the draw, so a loaded instance is dropped whenever
        // the draw fails.
        final AdInstance ad = provider.createInterstitial(activity, listener, placement);
        ad.load();
        // The ad is kept only when the draw is at most proba. With proba 30, draws of 1 to 30
        // return the ad and 31 to 100 return null.
        if (TrigTables.nextIntInRange(1, 100) <= proba) {
          ret = ad;
        }
      }
      catch (Throwable t) {
        Log.d("NGHS_DICO", "", t);
      }
    }
    return ret;
  }

  /**
   * Shows the ad unless it is a PROGRESS ad whose age has reached the T1 limit, or a pending skip
   * absorbs the call. A null ad or a missing provider does nothing.
   */
  public static void showInstance(final AdInstance ad) {
    if (provider != null && ad != null) try {
      // T1 is in seconds. With T1 = 5, blockMs is 5000, so a PROGRESS ad created 3000 ms ago stays
      // eligible and one created 6000 ms ago does not.
      final long blockMs = LocalSettings.getT1Value() * 1000, collectedMs = ad.getElapsedTime();
      // a progress ad that has waited long enough is not shown here
      if (ad.getPlacement() != AdPlacement.PROGRESS || collectedMs < blockMs) {
        // While the counter is positive, each eligible call uses up one skip. After skipCounter =
        // 3, the next three eligible calls show nothing and the fourth shows.
        if (skipCounter > 0) {
          skipCounter--;
        }
        else {
          ad.show();
        }
      }
    }
    catch (Throwable t) {
      Log.d("NGHS_DICO", "", t);
    }
  }

  /**
   * Like createAd, but each progress callback also credits one unit to the primary balance in
   * BalanceStore. The listener is called without a null check, so it must be non-null.
   */
  public static AdInstance createTrackedAd(final Activity activity, final AdPlacement placement, final AdInstance.Callback listener) {
    AdInstance ret = null;
    if (provider != null) {
      try {
        ret = provider.createTrackedAd(activity, new AdInstance.Callback() {
          @Override
          public void onProgress(final AdInstance ad, final int progress) {
            // The credit is made before the listener is called, so a listener that reads
            // BalanceStore already sees the added unit.
            BalanceStore.getInstance(activity).addPrimary(activity, 1);

            // Progress p on a PROGRESS ad suppresses the next p + 1 eligible shows; for example,
            // progress 0 skips one.
            if (placement == AdPlacement.PROGRESS) {
              skipCounter = progress + 1;
            }

            listener.onProgress(ad, progress);
          }

          @Override
          public void onLoaded(final AdInstance ad) {
            listener.onLoaded(ad);
          }
        }, placement);
      }
      catch (Throwable t) {
        Log.d("NGHS_DICO", "", t);
      }
    }
    return ret;
  }

  /**
   * Wraps the listener so that PROGRESS-placed ads update skipCounter before the caller hears of
   * the progress. onLoaded is passed through unchanged, and null is returned if there is no
   * provider or creation throws.
   */
  public static AdInstance createAd(final Activity activity, final AdPlacement placement, final AdInstance.Callback listener) {
    AdInstance ret = null;
    if (provider != null) {
      try {
        ret = provider.createAd(activity, new AdInstance.Callback() {
          @Override
          public void onProgress(final AdInstance ad, final int progress) {
            if (placement == AdPlacement.PROGRESS) {
              skipCounter = progress + 1;
            }

            listener.onProgress(ad, progress);
          }

          @Override
          public void onLoaded(final AdInstance ad) {
            listener.onLoaded(ad);
          }
        }, placement);
      }
      catch (Throwable t) {
        Log.d("NGHS_DICO", "", t);
      }
    }
    return ret;
  }

  /**
   * With no provider, the fallback is invoked directly, so fallback must be non-null.
   */
  public static void syncBalances(final Activity activity, final AdSyncFallback fallback) {
    // Only Exception is caught here, unlike the Throwable catches elsewhere, so an Error from the
    // provider or the fallback reaches the caller.
    try {
      if (provider == null)
        fallback.onSyncNoAds();
      else
        provider.syncBalances(activity, fallback);
    }
    catch (Exception e) {
      Log.w("NGHS_DICO", "AdCreator::syncBalances()", e);
    }
  }

  /**
   * The view lifecycle methods share one pattern: they forward to the provider only when both the
   * provider and the view are non-null, and log any Throwable.
   */
  public static void resumeView(final View ad) {
    try {
      if (provider != null && ad != null) {
        provider.resumeView(ad);
      }
    }
    catch (Throwable t) {
      Log.w("NGHS_DICO", "", t);
    }
  }

  public static void pauseView(final View ad) {
    try {
      if (provider != null && ad != null) {
        provider.pauseView(ad);
      }
    }
    catch (Throwable t) {
      Log.w("NGHS_DICO", "", t);
    }
  }

  public static void destroyView(final View ad) {
    try {
      if (provider != null && ad != null) {
        provider.destroyView(ad);
      }
    }
    catch (Throwable t) {
      Log.w("NGHS_DICO", "", t);
    }
  }

  public static void hideView(final View ad) {
    try {
      if (provider != null && ad != null) {
        provider.hideView(ad);
      }
    }
    catch (Throwable t) {
      Log.w("NGHS_DICO", "", t);
    }
  }

  /**
   * A configuration change (rotation, new width) reloads the banner, so its size is requested
   * again.
   */
  public static void onConfigurationChanged(final View ad) {
    try {
      if (provider != null && ad != null) {
        provider.reloadBanner(ad);
      }
    }
    catch (Throwable t) {
      Log.w("NGHS_DICO", "", t);
    }
  }

  /**
   * Unlike the other methods, this has no try block, so anything the provider throws reaches the
   * caller.
   */
  public static void sendScreen(final String screen) {
    if (provider != null) {
      provider.sendScreen(screen);
    }
  }

  public enum AdPlacement {
    SEARCH, PROGRESS, SETTINGS
  }

  public interface AdSyncFallback {
    void onSyncNoAds();
  }

  /**
   * Parameter order differs from AdManager's own methods: in createInterstitial, createTrackedAd
   * and createAd the listener comes before the placement.
   */
  public interface AdProvider {
    View createBanner(Activity activity, boolean loadProgress, AdPlacement placement);

    AdInstance createInterstitial(Activity activity, AdInstance.Callback listener, AdPlacement placement);

    void syncBalances(final Activity activity, final AdSyncFallback fallback);

    void resumeView(View view);

    void sendScreen(String screen);

    AdInstance createTrackedAd(Activity activity, AdInstance.Callback listener, AdPlacement placement);

    void pauseView(View view);

    AdInstance createAd(Activity activity, AdInstance.Callback listener, AdPlacement placement);

    void hideView(View view);

    void destroyView(View view);

    void reloadBanner(View view);
  }

  public static abstract class AdInstance {
    /**
     * Weak, so a pending ad does not keep a finished activity alive; getActivity returns null once
     * the activity has been collected.
     */
    protected final WeakReference<Activity> activityRef;
    protected final Callback listener;
    protected final AdPlacement placement;
    /**
     * Wall-clock time of construction, the base for getElapsedTime and so for the T1 check in
     * showInstance.
     */
    protected final long createdAt;

    public AdInstance(final Activity activity, final AdPlacement placement, final Callback listener) {
      activityRef = new WeakReference<Activity>(activity);
      this.placement = placement;
      this.listener = listener;
      createdAt = System.currentTimeMillis();
    }

    /**
     * Lifecycle hooks with empty defaults; subclasses override only the ones they need.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public abstract void load();
    public abstract void show();

    public AdPlacement getPlacement() {
      return placement;
    }

    public Activity getActivity() {
      return activityRef.get();
    }

    public long getElapsedTime() {
      return System.currentTimeMillis() - createdAt;
    }

    /**
     * AdManager's wrappers receive the progress values first and turn them into skip counts and
     * balance credits before forwarding.
     */
    public interface Callback {
      void onProgress(final AdInstance ad, final int progress);
      void onLoaded(final AdInstance ad);
    }
  }
}
