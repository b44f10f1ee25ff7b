/*
 * Robolectric tests of the settings screen opened over the lookup screen. Each test drives
 * preferences by tapping them, then checks the stored value, the summary shown and the effect back
 * on the lookup screen. Before each test, two dictionaries are installed and a replacement server
 * is started whose sync handler records each contribution sync query, so awaitSyncs can count the
 * syncs a change caused. Tests call openSettings before their taps and closeSettings after them.
 * Folder picker results are fed back by hand through the settings activity's shadow, and
 * StorageDocuments answers the system picker's tree queries.
 */
package fr.torralio.android.dictionnaires;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import fr.torralio.android.dictionnaires.bookmarks.BookmarkManager;
import fr.torralio.android.dictionnaires.bookmarks.FontLoaderHolder;
import fr.torralio.android.dictionnaires.common.R;
import fr.torralio.android.view.FilePicker;
import replacement.DictionaryBuilder;
import replacement.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Before
    public void newProcess() throws Exception {
        Device.newProcess();
    }

    /**
     * Started in start and stopped in stop for each test; its sync hook is replaced right after it
     * starts.
     */
    private ReplacementServer server;
    /**
     * Query strings of the syncs that reached the server, in arrival order; its size is the count
     * awaitSyncs checks.
     */
    private final List<String> syncs = new ArrayList<String>();

    @Before
    public void start() throws Exception {
        Device.installDictionaries("en-fr", "fr-en");
        server = ReplacementServer.start();
        // Each contribution sync reaching the server is counted, and answered with an error.
        server.sync = (query, body) -> {
            syncs.add(query);
            return null;
        };
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Waits for the background sync jobs to reach the server n times in all. */
    private void awaitSyncs(final int n) throws InterruptedException {
        // Polls at most 100 times with 50 ms pauses, about 5 s, and stops early once n syncs have
        // arrived.
        for (int i = 0; i < 100 && syncs.size() < n; i++) Thread.sleep(50);
        // Settling after the wait lets pending main-thread work finish before counting; because
        // the check is an equality, it also fails when more than n syncs arrived.
        Device.settle();
        assertEquals(n, syncs.size());
    }

    /** Opens the settings from a started lookup screen, which the settings then cover. */
    private static PreferenceFragment openSettings(final ActivityController<DSearch> c) {
        final PreferenceFragment prefs = Device.openSettings(c.get());
        // The settings now cover the lookup screen, so the lookup screen is paused as a device
        // would pause it; closeSettings resumes it.
        c.pause();
        return prefs;
    }

    /** Leaves the settings for the lookup screen again. */
    private static void closeSettings(final PreferenceFragment prefs, final ActivityController<DSearch> c) {
        // The settings are finished before the lookup screen is resumed, and settling afterwards
        // lets the resumed screen's posted work, such as a recreation, run before the caller
        // asserts.
        prefs.getActivity().finish();
        c.resume();
        Device.settle();
    }

    /** Every preference of prefs.xml shows, and each does what the app gives it. */
    @Test
    public void settingsScreen() throws Exception {
        final ActivityController<DSearch> c = Device.launch(Device.launcherIntent());
        // Launching alone causes the first sync, so each later expected count is one more than the
        // number of changes that have synced so far.
        awaitSyncs(1);
        final PreferenceFragment prefs = openSettings(c);
        final String screen = Device.screen(prefs.getView());
        // Each key's title must appear in the rendered text of the fragment's view, so a
        // preference that exists but is not shown fails with its key as the message.
        for (String key : new String[]{"use_dark_theme", "use_alt_font", "pin_status", "use_custom_dic_path",
                "custom_dic_path", "ena_hist", "ena_hist_clr", "ena_bm_clr", "connect_gg", "contrib_name",
                "contrib_freq", "contrib_shown"}) {
            assertTrue(key, screen.contains(prefs.findPreference(key).getTitle()));
        }
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c.get());

        Device.tapPreference(prefs, "ena_hist");
        // The default of true passed to getBoolean means a false result can come only from the
        // value the tap stored.
        assertFalse(sp.getBoolean("ena_hist", true));

        Device.tapPreference(prefs, "contrib_name");
        final AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(android.R.id.edit)).setText("Zoé");
        // Confirming the dialog stores the name, shows it as the preference summary, and causes
        // the second sync.
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        assertEquals("Zoé", Settings.getContribName(c.get()));
        assertEquals("Zoé", prefs.findPreference("contrib_name").getSummary());
        awaitSyncs(2);

        Device.tapPreference(prefs, "contrib_freq");
        final AlertDialog freq = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 2 is the third choice in the list; it is stored as frequency 2, summarized as
        // "Often", and causes the third sync.
        freq.getListView().performItemClick(null, 2, 2);
        Device.settle();
        assertEquals(2, Settings.getContribFrequency(c.get()));
        assertEquals("Often", prefs.findPreference("contrib_freq").getSummary());
        awaitSyncs(3);

        Device.tapPreference(prefs, "contrib_shown");
        // Hiding contributions does not sync, so the count stays at 3; showing them again syncs a
        // fourth time.
        assertFalse(Settings.isContribShown(c.get()));
        awaitSyncs(3);
        Device.tapPreference(prefs, "contrib_shown");
        assertTrue(Settings.isContribShown(c.get()));
        awaitSyncs(4);

        Device.tapPreference(prefs, "connect_gg");
        // The tap starts an activity for a result; only that request's code is checked.
        assertEquals(3578, shadowOf(prefs.getActivity()).getNextStartedActivityForResult().requestCode);

        Device.tapPreference(prefs, "use_dark_theme");
        final DSearch before = c.get();
        closeSettings(prefs, c);
        // The theme change takes effect when the lookup screen comes back: it is a new activity
        // instance, and its theme is the dark style.
        assertNotSame(before, c.get());
        assertEquals(Integer.valueOf(fr.torralio.android.dictionnaires.res.R.style.AppDarkTheme),
                shadowOf(c.get()).callGetThemeResId());
        // With the history off, a lookup is not recorded.
        ((TextView) c.get().findViewById(R.id.word)).setText("cat");
        c.get().findViewById(R.id.btn_ok).performClick();
        Device.settle();
        assertTrue(((TextView) c.get().findViewById(R.id.def)).getText().toString().contains("chatte"));
        assertEquals(0, new BookmarkManager(c.get()).queryEntries("hist").getCount());
    }

    /** The storage chooser lists the locations with their free space; the folder browser picks a folder, whose dictionaries are then read. */
    @Test
    public void customFolderFromTheFolderBrowser() throws Exception {
        final File sd = Environment.getExternalStorageDirectory();
        DictionaryBuilder.build("de-en", new File(sd, "MyDics/DictionariesNGHS"));
        // Robolectric's StatFs uses 4096-byte blocks, so 262144 available blocks times 4096 gives
        // 1073741824 bytes, which is the 1.0 GiB shown in the SD card row.
        ShadowStatFs.registerStats(sd, 1000000, 262144, 262144);
        final ActivityController<DSearch> c = Device.launch(Device.launcherIntent());
        final PreferenceFragment prefs = openSettings(c);

        Device.tapPreference(prefs, "use_custom_dic_path");
        final ListView chooser = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        final String rows = Device.screen(chooser);
        // The list has five rows, including the SD card location and two browse rows. The
        // second-last row opens the folder browser and the last one opens the system folder
        // picker.
        assertEquals(rows, 5, chooser.getCount());
        assertTrue(rows, rows.contains("SD card (shared) - 1.0 GiB " + sd.getCanonicalPath()));
        assertTrue(rows, rows.contains("Browse Folder browser"));
        assertTrue(rows, rows.contains("Browse System folder picker"));
        chooser.performItemClick(null, chooser.getCount() - 2, 0);

        // The FilePicker that the settings started is run as its own activity, and its result is
        // later handed back to the settings by hand.
        final Intent browse = shadowOf(prefs.getActivity()).getNextStartedActivityForResult().intent;
        final FilePicker picker = Robolectric.buildActivity(FilePicker.class, browse).setup().get();
        // The picker's content view holds a view whose child 1 is the folder list and whose child
        // 0 confirms the choice.
        final ViewGroup browser = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        final ListView folders = (ListView) browser.getChildAt(1);
        for (int i = 0; i < folders.getCount(); i++) {
            // Clicking the "MyDics/" row selects that folder; rows whose text differs are left
            // alone.
            if ("MyDics/".equals(folders.getItemAtPosition(i))) folders.performItemClick(null, i, i);
        }
        browser.getChildAt(0).performClick();
        // The picker's result code and intent are delivered to the settings activity as the answer
        // to the browse request.
        shadowOf(prefs.getActivity()).receiveResult(browse, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        final String path = new File(sd, "MyDics/DictionariesNGHS").getAbsolutePath();
        // The stored path is the DictionariesNGHS folder inside the picked folder, not the picked
        // folder itself.
        assertEquals(path, PreferenceManager.getDefaultSharedPreferences(picker).getString("custom_dic_path", ""));
        assertEquals(path, prefs.findPreference("custom_dic_path").getSummary());

        closeSettings(prefs, c);
        // Back on the lookup screen, the action bar lists three navigation items, and the
        // dictionaries are read from the picked path.
        assertEquals(3, c.get().getSupportActionBar().getNavigationItemCount());
        assertEquals(path, c.get().getDictionaries().getDicPath());
    }

    /** The system's storage documents provider, as far as a picked folder goes: a folder one may write in. */
    public static class StorageDocuments extends ContentProvider {
        @Override public boolean onCreate() {
            return true;
        }

        /**
         * Answers any uri with a single row. The MIME type column holds the directory type, and
         * every other requested column holds FLAG_DIR_SUPPORTS_CREATE. For example, the columns
         * {mime_type, flags} give {MIME_TYPE_DIR, FLAG_DIR_SUPPORTS_CREATE}, so a picked tree
         * reads as a folder one may create files in.
         */
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            final MatrixCursor c = new MatrixCursor(columns);
            final Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = Document.COLUMN_MIME_TYPE.equals(columns[i]) ? Document.MIME_TYPE_DIR : Document.FLAG_DIR_SUPPORTS_CREATE;
            }
            c.addRow(row);
            return c;
        }

        @Override public String getType(Uri uri) {
            return null;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The system folder picker's folder is mapped to its path; a cancelled chooser or picker clears the custom folder. */
    @Test
    public void customFolderFromTheSystemPickerAndCancels() throws Exception {
        final File sd = Environment.getExternalStorageDirectory();
        new File(sd, "MyDics").mkdirs();
        // Registered under the authority of the tree uri returned below, so resolving that tree
        // reaches StorageDocuments.
        Robolectric.setupContentProvider(StorageDocuments.class, "com.android.externalstorage.documents");
        final Application app = RuntimeEnvironment.getApplication();
        // A primary volume named "primary" and mounted at sd lets the tree document id
        // "primary:MyDics" map to the MyDics folder on sd.
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "primary", sd, "Internal", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setFsUuid(null).build());
        final ActivityController<DSearch> c = Device.launch(Device.launcherIntent());
        final PreferenceFragment prefs = openSettings(c);
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);

        Device.tapPreference(prefs, "use_custom_dic_path");
        ListView chooser = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The last row starts the system picker, asked for a document tree.
        chooser.performItemClick(null, chooser.getCount() - 1, 0);
        final Intent saf = shadowOf(prefs.getActivity()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, saf.getAction());
        shadowOf(prefs.getActivity()).receiveResult(saf, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:MyDics")));
        // The returned tree becomes a file path, with DictionariesNGHS appended.
        assertEquals(new File(sd, "MyDics/DictionariesNGHS").getAbsolutePath(), sp.getString("custom_dic_path", ""));

        Device.tapPreference(prefs, "custom_dic_path");
        ShadowDialog.getLatestDialog().cancel();
        Device.settle();
        // The null default shows that the path is stored as an empty string rather than removed,
        // and cancelling the dialog also unchecks use_custom_dic_path.
        assertEquals("", sp.getString("custom_dic_path", null));
        assertFalse(sp.getBoolean("use_custom_dic_path", true));

        Device.tapPreference(prefs, "use_custom_dic_path");
        chooser = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        chooser.performItemClick(null, chooser.getCount() - 2, 0);
        // The folder browser answers with RESULT_CANCELED and no data, which leaves both
        // preferences cleared.
        shadowOf(prefs.getActivity()).receiveResult(shadowOf(prefs.getActivity()).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals("", sp.getString("custom_dic_path", null));
        assertFalse(sp.getBoolean("use_custom_dic_path", true));
    }

    /** The alternative font is downloaded with its progress dialog, stored as alt_font.ttf, and the definitions use it. */
    @Test
    public void alternativeFont() throws Exception {
        final ActivityController<DSearch> c = Device.launch(Device.launcherIntent());
        final PreferenceFragment prefs = openSettings(c);

        Device.tapPreference(prefs, "use_alt_font");
        // The checkbox is checked only once the download has ended, so the test settles up to 20
        // times until it is; the assertions below then see the final state.
        for (int i = 0; i < 20 && !((CheckBoxPreference) prefs.findPreference("use_alt_font")).isChecked(); i++) {
            Device.settle();
        }
        final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(c.get().getString(R.string.dl), ((TextView) progress.findViewById(R.id.message)).getText().toString());
        final ProgressBar bar = progress.findViewById(R.id.progress_bar);
        // The bar must be determinate with a positive maximum, so the dialog reported real
        // progress instead of a spinner; by now it has been dismissed.
        assertTrue(!bar.isIndeterminate() && bar.getMax() > 0);
        assertFalse(progress.isShowing());
        assertTrue(((CheckBoxPreference) prefs.findPreference("use_alt_font")).isChecked());
        // The stored font must equal, byte for byte, the file the server provides from
        // DictionaryBuilder.DATA.
        assertArrayEquals(Files.readAllBytes(new File(DictionaryBuilder.DATA, "alt_font.ttf").toPath()),
                Files.readAllBytes(new File(c.get().getFilesDir(), "alt_font.ttf").toPath()));

        closeSettings(prefs, c);
        final Typeface font = FontLoaderHolder.getInstance(c.get()).getTypeface();
        assertNotNull(font);
        // The definition view uses the very Typeface object that the font loader holds, not an
        // equal copy.
        assertSame(font, ((TextView) c.get().findViewById(R.id.def)).getTypeface());
    }

    /** A longer alt_font.ttf left from before is replaced by exactly the downloaded font. */
    @Test
    public void alternativeFontOverALongerFile() throws Exception {
        final ActivityController<DSearch> c = Device.launch(Device.launcherIntent());
        final byte[] font = Files.readAllBytes(new File(DictionaryBuilder.DATA, "alt_font.ttf").toPath());
        assertFalse(FontLoaderHolder.getInstance(c.get()).hasFont());
        // A zero-filled file 4096 bytes longer than the font sits where the download goes. If the
        // download wrote over it without truncating it, the trailing 4096 zero bytes would remain
        // and the array comparison below would fail.
        Files.write(new File(c.get().getFilesDir(), "alt_font.ttf").toPath(), new byte[font.length + 4096]);
        final PreferenceFragment prefs = openSettings(c);
        Device.tapPreference(prefs, "use_alt_font");
        for (int i = 0; i < 20 && !((CheckBoxPreference) prefs.findPreference("use_alt_font")).isChecked(); i++) {
            Device.settle();
        }
        assertArrayEquals(font, Files.readAllBytes(new File(c.get().getFilesDir(), "alt_font.ttf").toPath()));
    }

    /** Taps a button of the question shown. */
    private static void answer(final int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Settling lets the button's action finish before the caller inspects the stores.
        Device.settle();
    }

    /** Clearing the history and the bookmarks each waits for its confirmation. */
    @Test
    public void clearHistoryAndBookmarks() throws Exception {
        final ActivityController<DSearch> c = Device.launch(Device.launcherIntent());
        ((TextView) c.get().findViewById(R.id.word)).setText("cat");
        c.get().findViewById(R.id.btn_ok).performClick();
        Device.settle();
        c.get().findViewById(R.id.bm_btn).performClick();
        final BookmarkManager store = new BookmarkManager(c.get());
        // A single lookup records one history entry, and the bookmark button adds one bookmark.
        assertEquals(1, store.queryEntries("hist").getCount());
        assertEquals(1, store.queryEntries("bm").getCount());
        final PreferenceFragment prefs = openSettings(c);

        Device.tapPreference(prefs, "ena_hist_clr");
        answer(DialogInterface.BUTTON_NEGATIVE);
        // The negative answer leaves the history untouched.
        assertEquals(1, store.queryEntries("hist").getCount());
        Device.tapPreference(prefs, "ena_hist_clr");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, store.queryEntries("hist").getCount());
        // Clearing the history does not touch the bookmarks.
        assertEquals(1, store.queryEntries("bm").getCount());

        Device.tapPreference(prefs, "ena_bm_clr");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, store.queryEntries("bm").getCount());

        // Back on the lookup screen, the bookmarks page stays empty.
        closeSettings(prefs, c);
        // Drawer row 1 opens the bookmarks page, whose list must be empty.
        Device.tapDrawerRow(c.get(), 1);
        assertEquals(0, ((ListView) c.get().findViewById(R.id.bm_lst)).getCount());
    }
}
