package fr.torralio.android.dictionnaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import fr.torralio.android.dictionnaires.bookmarks.BookmarkManager;
import fr.torralio.android.dictionnaires.common.R;
import replacement.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private ReplacementServer server;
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
        for (int i = 0; i < 100 && syncs.size() < n; i++) Thread.sleep(50);
        Device.settle();
        assertEquals(n, syncs.size());
    }

    /** Job 33: every preference of prefs.xml shows, and each does what the app gives it. */
    @Test
    public void settingsScreen() throws Exception {
        final ActivityController<DSearch> c = Device.launch(Device.launcherIntent());
        awaitSyncs(1);
        final PreferenceFragment prefs = Device.openSettings(c.get());
        c.pause();
        final String screen = Device.screen(prefs.getView());
        for (String key : new String[]{"use_dark_theme", "use_alt_font", "pin_status", "use_custom_dic_path",
                "custom_dic_path", "ena_hist", "ena_hist_clr", "ena_bm_clr", "connect_gg", "contrib_name",
                "contrib_freq", "contrib_shown"}) {
            assertTrue(key, screen.contains(prefs.findPreference(key).getTitle()));
        }
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c.get());

        Device.tapPreference(prefs, "ena_hist");
        assertFalse(sp.getBoolean("ena_hist", true));

        Device.tapPreference(prefs, "contrib_name");
        final AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(android.R.id.edit)).setText("Zoé");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        assertEquals("Zoé", Settings.getContribName(c.get()));
        assertEquals("Zoé", prefs.findPreference("contrib_name").getSummary());
        awaitSyncs(2);

        Device.tapPreference(prefs, "contrib_freq");
        final AlertDialog freq = (AlertDialog) ShadowDialog.getLatestDialog();
        freq.getListView().performItemClick(null, 2, 2);
        Device.settle();
        assertEquals(2, Settings.getContribFrequency(c.get()));
        assertEquals("Often", prefs.findPreference("contrib_freq").getSummary());
        awaitSyncs(3);

        Device.tapPreference(prefs, "contrib_shown");
        assertFalse(Settings.isContribShown(c.get()));
        awaitSyncs(3);
        Device.tapPreference(prefs, "contrib_shown");
        assertTrue(Settings.isContribShown(c.get()));
        awaitSyncs(4);

        Device.tapPreference(prefs, "connect_gg");
        assertEquals(3578, shadowOf(prefs.getActivity()).getNextStartedActivityForResult().requestCode);

        Device.tapPreference(prefs, "use_dark_theme");
        prefs.getActivity().finish();
        final DSearch before = c.get();
        c.resume();
        Device.settle();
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
}
