/*
 * Tests the lookup screen's navigation drawer and the pages and activities it leads to. Each test
 * starts from a new process. open grants storage write permission, installs en-fr and fr-en, and
 * launches the lookup screen, keeping the controller and activity in fields. Drawer rows are
 * tapped by index, and the test checks the page title, the definition text or the intent the
 * shadow recorded as started. Bookmark and history state is read straight from the bookmarks
 * database by rows, and the bookmark sync copy from the contribution store by mirror.
 */
package fr.torralio.android.dictionnaires.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import fr.torralio.android.dictionnaires.Device;
import fr.torralio.android.dictionnaires.SearchActivity;
import fr.torralio.android.dictionnaires.Settings;
import fr.torralio.android.dictionnaires.common.R;
import fr.torralio.android.dictionnaires.contribs.ContribSyncHolder;
import fr.torralio.android.dictionnaires.market.Market;
import fr.torralio.android.util.HtmlUtils;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    @Before
    public void newProcess() throws Exception {
        Device.newProcess();
    }

    private ActivityController<SearchActivity> controller;
    private SearchActivity screen;

    /** Each drawer row leads where HomePanel gives it; the header names the contributor, then the account. */
    @Test
    public void drawerRowsAndHeader() throws Exception {
        // Stored before the launch so that the header shows the name from the start.
        Settings.setContribName(RuntimeEnvironment.getApplication(), "Ann Smith");
        open();
        final HomePanel drawer = screen.getDrawerHelper();
        assertEquals("Ann Smith", drawer.nameView.getText().toString());
        assertEquals(screen.getString(R.string.sync_with_google), drawer.emailView.getText().toString());
        drawer.emailView.performClick();
        // The sign-in intent is only recorded; a successful result carrying an account is fed
        // back, after which the header shows the account's address.
        final Intent signIn = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, signIn.getAction());
        shadowOf(screen).receiveResult(signIn, Activity.RESULT_OK, GoogleSignInApi.createResultIntent(
                new GoogleSignInAccount("42", "t", "ann@example.com", "Ann G", "Ann", "G", null)));
        assertEquals("ann@example.com", drawer.emailView.getText().toString());

        lookUp("cat");
        // Rows 1 to 3 open pages inside the lookup screen, each starting with its title; row 0
        // hides the page and shows the help text.
        Device.tapDrawerRow(screen, 1);
        assertTrue(page().startsWith(screen.getString(R.string.bookmarks_mnu)));
        Device.tapDrawerRow(screen, 2);
        assertTrue(page().startsWith(screen.getString(R.string.history_mnu)));
        Device.tapDrawerRow(screen, 3);
        assertTrue(page().startsWith(screen.getString(R.string.contrib_pref_mnu)));
        Device.tapDrawerRow(screen, 0);
        assertEquals(View.GONE, screen.findViewById(R.id.bm_lst_view).getVisibility());
        assertEquals(HtmlUtils.toSpanned(screen.getString(R.string.help)).toString(), definition());
        // Rows 5, 7 and 8 start other activities, which the shadow records instead of running.
        Device.tapDrawerRow(screen, 5);
        assertEquals(Market.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        Device.tapDrawerRow(screen, 7);
        assertEquals("android.speech.tts.engine.CHECK_TTS_DATA", shadowOf(screen).getNextStartedActivity().getAction());
        Device.tapDrawerRow(screen, 8);
        assertEquals(Settings.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** The star adds and removes the word's bookmark and its sync copy; the page looks up and shares. */
    @Test
    public void bookmarks() throws Exception {
        open();
        lookUp("cat");
        final View star = screen.findViewById(R.id.bm_btn);
        star.performClick();
        // Each click toggles the bookmark: one row and a mirror holding "|cat|", then none and no
        // "cat" anywhere; the third click leaves it bookmarked for the page below.
        assertEquals(1, rows("bm", "cat"));
        assertTrue(mirror().contains("|cat|"));
        star.performClick();
        assertEquals(0, rows("bm", "cat"));
        assertFalse(mirror().contains("cat"));
        star.performClick();

        // Moves to navigation item 1, so the tap on the bookmark later must bring it back to 0.
        screen.getSupportActionBar().setSelectedNavigationItem(1);
        Device.settle();
        assertEquals(1, screen.getSupportActionBar().getSelectedNavigationIndex());
        Device.tapDrawerRow(screen, 1);
        assertTrue(page().contains("cat"));
        screen.onOptionsItemSelected(Device.menuItem(screen, R.id.share));
        // The started intent wraps the send intent in EXTRA_INTENT, the way a chooser does.
        final Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text ends with the dictionary name and the word, separated by " ; ".
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(" ; English-French ; cat\n"));
        // Tapping the bookmark switches back to dictionary 0 and looks the word up there.
        tapListRow(0);
        assertEquals(0, screen.getSupportActionBar().getSelectedNavigationIndex());
        assertTrue(definition().startsWith("CAT"));
    }

    /** Lookups land in the history unless ena_hist is off; the page looks up; back returns through it. */
    @Test
    public void history() throws Exception {
        open();
        lookUp("cat");
        lookUp("dog");
        assertEquals(1, rows("hist", "cat"));
        Device.tapDrawerRow(screen, 2);
        assertTrue(page().contains("dog") && page().contains("cat"));
        // dog was looked up last and cat is at position 1, so the newest lookup comes first.
        tapListRow(1);
        assertTrue(definition().startsWith("CAT"));
        // The first back returns to the history page, and the second to the lookup shown before
        // it, dog.
        screen.onBackPressed();
        Device.settle();
        assertTrue(page().startsWith(screen.getString(R.string.history_mnu)));
        screen.onBackPressed();
        Device.settle();
        assertTrue(definition().startsWith("DOG"));

        // commit writes at once, and the pause and resume come before the next lookup, which must
        // then stay out of the history.
        PreferenceManager.getDefaultSharedPreferences(screen).edit().putBoolean("ena_hist", false).commit();
        controller.pause().resume();
        Device.settle();
        lookUp("apple");
        assertEquals(0, rows("hist", "apple"));
    }

    /** About lists the dictionaries with versions and copyright; its buttons view the addresses. */
    @Test
    public void about() throws Exception {
        open();
        // Pairs of a dialog button and the string resource that the VIEW intent it starts must
        // carry; the dialog is opened again for each pair because a click closes it.
        final int[][] buttons = { { DialogInterface.BUTTON_NEUTRAL, R.string.privacy_url },
                { DialogInterface.BUTTON_NEGATIVE, R.string.twitter }, { DialogInterface.BUTTON_POSITIVE, R.string.website } };
        for (int[] b : buttons) {
            Device.tapDrawerRow(screen, 10);
            final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            final String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
            final String version = screen.getPackageManager().getPackageInfo(screen.getPackageName(), 0).versionName;
            // The message must start with the app name and hold this build's versionName, each
            // installed dictionary with its version prefix, and the description text.
            assertTrue(text, text.startsWith(screen.getString(R.string.app_name)) && text.contains(" v" + version + "\n")
                    && text.contains("English-French v2.") && text.contains("French-English v1.")
                    && text.contains("Made-up word list, for tests"));
            dialog.getButton(b[0]).performClick();
            Device.settle();
            final Intent view = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(screen.getString(b[1]), view.getDataString());
        }
    }

    /** Quit leaves the screen and takes the status-bar pin away. */
    @Test
    public void quit() throws Exception {
        // Set before the launch so the screen posts its status-bar notification, counted as one
        // below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pin_status", true).commit();
        open();
        final NotificationManager nm = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        // Row 11 quits: the screen finishes and the notification is removed.
        Device.tapDrawerRow(screen, 11);
        assertTrue(screen.isFinishing());
        assertEquals(0, shadowOf(nm).size());
    }

    private void open() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Device.installDictionaries("en-fr", "fr-en");
        controller = Device.launch(Device.launcherIntent());
        screen = controller.get();
    }

    private void lookUp(final String word) {
        ((TextView) screen.findViewById(R.id.word)).setText(word);
        screen.findViewById(R.id.btn_ok).performClick();
        Device.settle();
    }

    private void tapListRow(final int position) {
        final ListView list = screen.findViewById(R.id.bm_lst);
        // A fresh row view from the adapter is passed, so the position need not be on screen.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Device.settle();
    }

    private String page() {
        // Removes the "bm_lst_title: " prefix from Device.screen's text so that checks can match
        // the page title with startsWith.
        return Device.screen(screen.findViewById(R.id.bm_lst_view)).replace("bm_lst_title: ", "");
    }

    private String definition() {
        return ((TextView) screen.findViewById(R.id.def)).getText().toString();
    }

    private long rows(final String table, final String query) {
        // Opened read-only and closed in finally, for each count.
        final SQLiteDatabase db = SQLiteDatabase.openDatabase(screen.getDatabasePath("bookmarks").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try {
            // Counts the table's rows for dictionary 101 whose query is exactly the given string.
            return DatabaseUtils.queryNumEntries(db, table, "ddbid = 101 AND query = ?", new String[] { query });
        } finally {
            db.close();
        }
    }

    /** The bookmarks' copy for the sync: the pending-contrib row 988 / bm-101. */
    private String mirror() {
        // Returns column 5 of the matching row, or an empty string when there is none; the cursor
        // is closed either way.
        final Cursor c = ContribSyncHolder.getStore().queryExact(988, "bm-101");
        try {
            return c.moveToFirst() ? c.getString(5) : "";
        } finally {
            c.close();
        }
    }
}
