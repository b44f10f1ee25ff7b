/*
 * Shared helpers for the dictionary screens: theme choice from the use_dark_theme preference,
 * package lookups that fall back instead of throwing, contributor name defaults, opening the store
 * page, and the About dialog. The About dialog builds HTML from string resources and from each
 * dictionary in the DictionaryManager. It routes its three buttons to URL resources and reports
 * each click through Analytics. Most methods catch failures and either log them or return a
 * fallback, so callers rarely see exceptions.
 */
package fr.torralio.android.dictionnaires;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;

import fr.torralio.android.dictionnaires.bookmarks.DictionaryInfo;
import fr.torralio.android.dictionnaires.bookmarks.DictionaryManager;
import fr.torralio.android.dictionnaires.res.R;
import fr.torralio.android.util.FastRandom;
import fr.torralio.android.util.HtmlUtils;
import fr.torralio.android.util.StringUtils;

import java.util.Calendar;

public class AppUtils {
  /**
   * One TypedValue reused by every resolveThemeAttr call. Each call overwrites it and copies out
   * only the resourceId.
   */
  private static final TypedValue typedValue = new TypedValue();

  public static int resolveThemeAttr(Activity host, int attr) {
    host.getTheme().resolveAttribute(attr, typedValue, true);
    return typedValue.resourceId;
  }

  /**
   * The dark style is used only when use_dark_theme is true; a missing preference gives the light
   * style.
   */
  public static int getThemeResId(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_dark_theme", false) ? R.style.AppDarkTheme : R.style.AppLightTheme;
  }

  /**
   * The theme is set on both the application and the activity. On Android, an activity theme must
   * be set before its content view is inflated for it to take effect.
   */
  public static void applyTheme(final Activity host) {
    try {
      final int resId = AppUtils.getThemeResId(host);
      host.getApplication().setTheme(resId);
      host.setTheme(resId);
    }
    catch (Throwable t) {
      Log.w("NGHS_DICO", "st", t);
    }
  }

  /**
   * Never returns null. When the lookup fails, a placeholder with versionName "?" and versionCode
   * 0 is returned, which the About dialog shows as " v?".
   */
  public static PackageInfo getPackageInfo(final Context context) {
    PackageInfo pi = null;
    try {
      // A ComponentName built from a context takes that context's package name, so this looks up
      // the app's own package.
      final ComponentName cn = new ComponentName(context, SearchActivity.class);
      pi = context.getPackageManager().getPackageInfo(cn.getPackageName(), 0);
    }
    catch (PackageManager.NameNotFoundException e) {
    }
    if (pi == null) {
      pi = new PackageInfo();
      pi.versionName = "?";
      pi.versionCode = 0;
    }
    return pi;
  }

  /**
   * Tries three class names in a fixed order and returns the first one that loads, or null if none
   * does.
   */
  public static Class<?> findAppClass() {
    Class<?> ret = null;
    try {
      ret = Class.forName("fr.torralio.android.paid.dictionnaires.Search");
    }
    catch (ClassNotFoundException cnfe) {
      try {
        ret = Class.forName("fr.torralio.android.dictionnaires.DSearch");
      }
      catch (ClassNotFoundException e) {
        try {
          ret = Class.forName("fr.torralio.android.dictionnaires.k");
        }
        catch (ClassNotFoundException f) {
        }
      }
    }
    return ret;
  }

  /**
   * Check if the Application having the packageID is installed.
   *
   * @param context     A context
   * @param packageName The package identifier
   * @return whether the package is installed
   */
  public static boolean isPackageInstalled(final Context context, final String packageName) {

    if (context == null) {
      return false;
    }
    PackageInfo info = null;
    // Any exception from the lookup, including NameNotFoundException for a missing package, counts
    // as not installed.
    try {
      info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
    }
    catch (Exception e) {
      //Not installed !
      return false;
    }
    if (info == null) {
      return false;
    }
    return true;
  }

  public static String getContribName(final Activity activity) {
    return nameOrDefault(activity, Settings.getContribName(activity));
  }

  /**
   * Falls back to the contrib_no_name string when StringUtils.isEmpty judges the name empty.
   */
  public static String nameOrDefault(final Activity activity, final String name) {
    return StringUtils.isEmpty(name) ? activity.getString(R.string.contrib_no_name) : name;
  }

  public static void openMarketPage(final Context c, final String pkg) {
    try {
      final Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + pkg));
      c.startActivity(goToMarket);
    }
    catch (Throwable t) {
      Log.d("NGHS_DICO", "instapp " + pkg);
    }
  }

  public static void showAboutDialog(final Activity activity, final DictionaryManager manager) {
    // The text starts with the name, trademark and version, then about_txt formatted with the
    // current year clamped to a fixed range, then the dictionaries heading.
    final StringBuilder sb = new StringBuilder()
            .append(activity.getString(R.string.app_name))
            .append(activity.getString(R.string.app_name_trademark))
            .append(" v").append(AppUtils.getPackageInfo(activity).versionName)
            .append("<br>").append(activity.getString(R.string.about_txt, FastRandom.clampInt(Calendar.getInstance().get(Calendar.YEAR), 2016, 2026)))
            .append("<br><br><b>").append(activity.getString(R.string.dicts_inp))
            .append("</b><br>");
    final int dnb = manager.getEntryCount();
    for (int i = 0; i < dnb; i++) {
      DictionaryInfo info = manager.getEntry(i).getInfo();
      sb.append(" \u2022 <u>")
              .append(info.getName())
              .append("</u> <small>v")
              .append(info.getVersion())
              .append(".").append(info.getSyncRev())
              .append(" \u2013 ")
              .append(info.getCopyright())
              .append("</small><br>");
    }
    // Every <u> tag in the disclaimer gets a bullet placed before it, so each underlined item
    // reads as a list entry.
    sb.append("<br><br>").append(activity.getString(R.string.disclaimer).replace("<u>", " \u2022 <u>"));
    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        final int urlRes;
        // Neutral opens privacy_url and negative opens the twitter resource; the positive button,
        // or any other value, opens the website resource.
        if (which == DialogInterface.BUTTON_NEUTRAL)
          urlRes = R.string.privacy_url;
        else if (which == DialogInterface.BUTTON_NEGATIVE)
          urlRes = R.string.twitter;
        else
          urlRes = R.string.website;
        // which holds Android's button constant, so the label is "b-1" for positive, "b-2" for
        // negative and "b-3" for neutral.
        Analytics.trackEvent(activity, "about", "btn", "b" + which, null);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(urlRes))));
      }
    };
    new AlertDialog.Builder(activity).setMessage(HtmlUtils.toSpanned(sb.toString()))
            .setTitle(R.string.app_name)
            .setIcon(R.drawable.icon)
            .setNeutralButton(activity.getString(R.string.privacy_policy), listener)
            .setNegativeButton(activity.getString(R.string.our_twitter), listener)
            .setPositiveButton(activity.getString(R.string.visit_website), listener)
            .create().show();
    // This event is sent once show() returns, before any button is pressed.
    Analytics.trackEvent(activity, "about", "show", "", null);
  }
}
