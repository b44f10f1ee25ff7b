/*
 * Sets up process-wide state when the application starts, in this order: the report label used by
 * DictionaryDatabase, local settings, the dictionary list and the pending-contribution store.
 * loadDictionaries also serves other callers. It re-reads the custom directory preference and
 * refreshes the manager only when that directory changed or no dictionary is loaded.
 */
package fr.torralio.android.dictionnaires;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import fr.torralio.android.dictionnaires.bookmarks.DictionaryDatabase;
import fr.torralio.android.dictionnaires.bookmarks.DictionaryManager;
import fr.torralio.android.dictionnaires.bookmarks.DictionaryManagerHolder;
import fr.torralio.android.dictionnaires.bookmarks.LocalSettings;
import fr.torralio.android.dictionnaires.contribs.ContribSyncHolder;
import fr.torralio.android.dictionnaires.res.R;
import fr.torralio.android.util.ObjectUtils;
import fr.torralio.android.util.StringUtils;

import java.io.File;

public class DictionaryApp extends Application {
  @Override
  public void onCreate() {
    super.onCreate();

    Log.d("NGHS_DICO", "app init");

    //Load label constants
    DictionaryDatabase.reportLabel = getString(R.string.contrib_report);

    //Load local settings
    LocalSettings.init(this);

    //Load the dictionary list
    loadDictionaries(this);

    //Init the contribution pending store
    ContribSyncHolder.getStore().open(this);

    Log.d("NGHS_DICO", "app init done");
  }

  /**
   * Always applies the directory from preferences to the manager, then reports whether it differs
   * from the previous one. A custom path that is turned off or empty both mean null, so enabling
   * it with "" changes nothing compared with the default.
   */
  private static boolean shouldRefreshDictionaries(final Context context, final DictionaryManager manager) {
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    final File oldDir = manager.getCustomDir();
    final boolean useCustomPath = prefs.getBoolean("use_custom_dic_path", false);
    final File newDir;
    if (useCustomPath) {
      final String customPath = prefs.getString("custom_dic_path", "");
      newDir = StringUtils.isEmpty(customPath) ? null : new File(customPath);
    }
    else {
      newDir = null;
    }
    manager.setCustomDir(newDir);
    return !ObjectUtils.equal(newDir, oldDir);
  }

  public static DictionaryManager loadDictionaries(final Context context) {
    final DictionaryManager dicman = DictionaryManagerHolder.getManager(context);
    try {
      // shouldRefreshDictionaries is evaluated first on every call, so the directory is updated
      // even when the entry count alone would trigger the refresh. A refresh failure is logged and
      // the manager is returned as it is.
      if (shouldRefreshDictionaries(context, dicman) || dicman.getEntryCount() == 0)
        dicman.refresh();
    }
    catch (Exception e) {
      Log.d("NGHS_DICO", "unable to refresh", e);
    }
    return dicman;
  }

}
