package fr.torralio.android.dictionnaires;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import replacement.DictionaryBuilder;

/** The host's part for the tests and the start: dictionaries on the storage, the launcher, time passing. */
public final class Device {
    private Device() {
    }

    /** Puts the word lists' dictionaries where a user would: DictionariesNGHS on the device's storage. */
    public static File installDictionaries(final String... lists) throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final File dir = new File(Environment.getExternalStorageDirectory(), "DictionariesNGHS");
        for (String list : lists) {
            DictionaryBuilder.build(list, dir);
        }
        return dir;
    }

    /** The launcher intent of the installed app, as the home screen sends it. */
    public static Intent launcherIntent() {
        final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        final ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        return intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
    }

    /** Starts the launcher activity with the intent, visible, and lets it settle. */
    @SuppressWarnings("unchecked")
    public static <T extends android.app.Activity> ActivityController<T> launch(final Intent intent) throws Exception {
        final Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        final ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup().visible();
        settle();
        return c;
    }

    /** Lets a few seconds of the main thread's time pass, while the background tasks run for real. */
    public static void settle() {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the screen shows: each visible text, field and list item, in order. */
    public static String screen(final View v) {
        final StringBuilder out = new StringBuilder();
        dump(v, out);
        return out.toString();
    }

    private static void dump(final View v, final StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof AdapterView) {
            final Adapter a = ((AdapterView<?>) v).getAdapter();
            for (int i = 0; a != null && i < a.getCount(); i++) {
                final StringBuilder item = new StringBuilder();
                dump(a.getView(i, null, (ViewGroup) v), item);
                out.append("  - ").append(item.toString().trim().replace('\n', ' ')).append('\n');
            }
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            final String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "text";
            out.append(id).append(": ").append(((TextView) v).getText()).append('\n');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /**
     * A new start of the app's process: Robolectric keeps static fields from one test to the next, where Android
     * would start a new process. The app's process-wide holders start empty again and the application starts anew.
     */
    public static void newProcess() throws Exception {
        for (String[] holder : new String[][]{{"bookmarks.DictionaryManagerHolder", "manager"}, {"market.BalanceStore", "instance"},
                {"AdManager", "skipCounter"}, {"bookmarks.LocalSettings", "prefs"}, {"bookmarks.FontLoaderHolder", "instance"},
                {"contribs.ContribSyncHolder", "instance"}}) {
            final java.lang.reflect.Field f = Class.forName("fr.torralio.android.dictionnaires." + holder[0]).getDeclaredField(holder[1]);
            f.setAccessible(true);
            f.set(null, f.getType() == int.class ? (Object) 0 : null);
        }
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** Taps a row of the drawer's menu (7 text-to-speech, 8 settings, ...). */
    public static void tapDrawerRow(final android.app.Activity a, final int row) {
        final android.widget.ListView list = a.findViewById(fr.torralio.android.dictionnaires.common.R.id.left_drawer_list);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        settle();
    }

    /** Opens the settings from the drawer of the lookup screen and returns its preference screen. */
    public static android.preference.PreferenceFragment openSettings(final android.app.Activity search) {
        tapDrawerRow(search, 8);
        final Intent intent = shadowOf(search).getNextStartedActivity();
        if (!Settings.class.getName().equals(intent.getComponent().getClassName())) throw new AssertionError(intent);
        final Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().visible().get();
        settle();
        return (android.preference.PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the row of a preference in its screen's list. */
    public static void tapPreference(final android.preference.PreferenceFragment f, final String key) {
        final android.widget.ListView list = f.getView().findViewById(android.R.id.list);
        final android.widget.ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (a.getItem(i) == f.findPreference(key)) {
                list.performItemClick(a.getView(i, null, list), i, a.getItemId(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** The activity's options menu as its action bar builds it, and the menu item of this id in it. */
    public static android.view.MenuItem menuItem(final android.app.Activity activity, final int id) {
        final android.view.Menu menu = new android.support.v7.view.menu.MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    /**
     * Android's "clear data" and a new start of the app's process, as on a fresh install: the app's databases,
     * preferences and dictionaries go, the process-wide contribution store and dictionary list (which the test
     * process keeps from one test to the next) are dropped, the dictionaries are put back and the app starts.
     */
    public static void clearData(final String... lists) throws Exception {
        fr.torralio.android.dictionnaires.contribs.ContribSyncHolder.getStore().close();
        final fr.torralio.android.dictionnaires.bookmarks.DictionaryManager dics =
                fr.torralio.android.dictionnaires.bookmarks.DictionaryManagerHolder.peekManager();
        if (dics != null) dics.clearEntries();
        final android.app.Application app = RuntimeEnvironment.getApplication();
        for (String db : app.databaseList()) app.deleteDatabase(db);
        final String[] prefs = new File(app.getDataDir(), "shared_prefs").list();
        for (int i = 0; prefs != null && i < prefs.length; i++) {
            app.getSharedPreferences(prefs[i].replace(".xml", ""), 0).edit().clear().commit();
        }
        final File[] files = new File(Environment.getExternalStorageDirectory(), "DictionariesNGHS").listFiles();
        for (int i = 0; files != null && i < files.length; i++) files[i].delete();
        installDictionaries(lists);
        newProcess();
    }
}
