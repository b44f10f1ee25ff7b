package fr.torralio.android.dictionnaires.contribs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fr.torralio.android.dictionnaires.ContribEditor;
import fr.torralio.android.dictionnaires.Device;
import fr.torralio.android.dictionnaires.SearchActivity;
import fr.torralio.android.dictionnaires.common.R;
import fr.torralio.android.dictionnaires.contribs.decrypt.DecryptingInputStream;
import fr.torralio.android.dictionnaires.contribs.decrypt.SyncClient;
import fr.torralio.android.dictionnaires.market.BalanceStore;
import replacement.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class ContribSyncTest {
    private static final String MINE = "  - query: cat name: English-French date: \u2713\n"
            + "  - query: dog name: English-French date: \u26B7  \u2713\n";
    private static final String TREE = "  - query: tree name: English-French date: \u2713\n";
    private SearchActivity search;

    /**
     * One install's definitions and bookmarks reach the server, come back to a fresh install of the
     * same account, and its public definition shows on another install with its author and report link.
     */
    @Test
    public void contributionsSyncAcrossInstalls() throws Exception {
        final ReplacementServer server = ReplacementServer.start();
        try {
            install();
            signIn(search);
            final int slots = BalanceStore.getInstance(search).getTotal();
            save("cat", "chat noir", true);
            save("dog", "chien noir", false);
            save("tree", "arbre vert", true);
            search.findViewById(R.id.bm_btn).performClick();
            await(() -> (MINE + TREE).equals(page(3)));
            assertEquals(slots + 2, BalanceStore.getInstance(search).getTotal());

            install();
            signIn(search);
            await(() -> (MINE + TREE).equals(page(3)));
            assertTrue(page(1).startsWith("  - query: tree name: English-French"));
            assertTrue(lookup("cat").contains("chat noir"));
            final EditTextPreference name = (EditTextPreference) tapPreference(search, "contrib_name");
            name.getEditText().setText("Ann E.");
            ((android.app.AlertDialog) name.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            final ContribEditor editor = editor("tree");
            editor.onOptionsItemSelected(Device.menuItem(editor, R.id.del));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            await(() -> server.received.contains("sync acct1 1"));

            install();
            await(() -> lookup("cat").replaceAll("\\s+", " ").contains("CAT [ report ] chat noir"));
            assertTrue(((TextView) search.findViewById(R.id.copyright)).getText().toString().endsWith("Contributions: Ann E."));
            assertFalse(lookup("tree").contains("arbre vert"));
            lookup("cat");
            final TextView def = search.findViewById(R.id.def);
            final URLSpan link = ((Spanned) def.getText()).getSpans(0, def.length(), URLSpan.class)[0];
            Selection.setSelection((Spannable) def.getText(), ((Spanned) def.getText()).getSpanStart(link));
            def.performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Device.settle();
            assertEquals("Thank you!", ShadowToast.getTextOfLatestToast());
            await(() -> server.received.contains("report " + link.getURL().substring(4)));
            drain();
        } finally {
            server.stop();
        }
    }

    /**
     * An answer cut off inside the user's notes (past the first 8 KiB that the first read takes) fails the
     * sync instead of looping on the broken stream.
     */
    @Test
    public void cutAnswerEndsTheSync() throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final DeflaterOutputStream z = new DeflaterOutputStream(out, true);
        final String text = new String(new char[9000]).replace('\0', 'a');
        z.write(("OK s1 acct1 0\n\n2\ncat\n101\n1\n" + text + "\n").getBytes(StandardCharsets.UTF_8));
        z.flush();
        final byte[] answer = out.toByteArray();
        DecryptingInputStream.decrypt(answer, answer.length);
        final SyncClient client = new SyncClient();
        assertTrue(client.start(new ByteArrayInputStream(answer)));
        client.startUserNotes();
        final Thread skip = new Thread(() -> {
            try {
                client.startPublicNotes();
            } catch (IOException expected) {
            }
        });
        skip.setDaemon(true);
        skip.start();
        skip.join(10000);
        assertFalse(skip.isAlive());
    }

    /** A fresh install of the dictionaries and the app, opened from the launcher. */
    private void install() throws Exception {
        Device.clearData("en-fr", "fr-en");
        search = Device.<SearchActivity>launch(Device.launcherIntent()).get();
    }

    /** Signs in from the drawer header; the sign-in stand-in hands back this account. */
    public static void signIn(final SearchActivity search) {
        search.findViewById(R.id.drawer_email).performClick();
        shadowOf(search).receiveResult(shadowOf(search).getNextStartedActivity(), Activity.RESULT_OK,
                GoogleSignInApi.createResultIntent(new GoogleSignInAccount("118094512340987654321", null,
                        "ann@example.com", "Ann Example", "Ann", "Example", null)));
        Device.settle();
    }

    /** Writes the word's definition in the editor that its edit button opens. */
    private void save(final String word, final String text, final boolean open) {
        final ContribEditor editor = editor(word);
        ((EditText) editor.findViewById(R.id.edit)).setText(text);
        ((CheckBox) editor.findViewById(R.id.chk_public)).setChecked(open);
        editor.onOptionsItemSelected(Device.menuItem(editor, R.id.ok));
        shadowOf(search).receiveResult(editor.getIntent(), Activity.RESULT_OK, null);
        Device.settle();
    }

    private ContribEditor editor(final String word) {
        lookup(word);
        search.findViewById(R.id.edit_btn).performClick();
        return Robolectric.buildActivity(ContribEditor.class, shadowOf(search).getNextStartedActivity()).setup().get();
    }

    /** Opens the settings from the drawer and taps this preference in their list. */
    public static Preference tapPreference(final SearchActivity search, final String key) {
        final PreferenceFragment prefs = Device.openSettings(search);
        Device.tapPreference(prefs, key);
        return prefs.findPreference(key);
    }

    private String lookup(final String word) {
        ((AutoCompleteTextView) search.findViewById(R.id.word)).setText(word);
        search.findViewById(R.id.btn_ok).performClick();
        Device.settle();
        return ((TextView) search.findViewById(R.id.def)).getText().toString();
    }

    /** The drawer's page of that row (1 bookmarks, 3 contributions) as it shows. */
    private String page(final int row) {
        ((ListView) search.findViewById(R.id.left_drawer_list)).performItemClick(null, row, row);
        return Device.screen(search.findViewById(R.id.bm_lst));
    }

    /**
     * Lets the last sync job end its 15 s pause (the queued ones then end at once): a job left queued would run
     * in the next test of this process with this test's context.
     */
    public static void drain() throws Exception {
        await(() -> !ContribSyncHolder.getInstance().isSyncPending());
        Thread.sleep(16000);
    }

    /** Waits for the sync jobs (each holds the next one back 15 s) until the condition holds. */
    public static void await(final Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; !condition.call(); ) {
            assertTrue(System.currentTimeMillis() < end);
            Device.settle();
        }
    }
}
