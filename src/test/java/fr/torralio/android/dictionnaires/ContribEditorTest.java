/*
 * Checks the contribution editor end to end, starting from the lookup screen. Each test wipes the
 * app's data and launches the lookup screen. `edit` then looks a word up, taps the edit button and
 * builds ContribEditor from the intent that the tap started. The editor is driven through its menu
 * items, its back key and its dialogs. Once it finishes, `close` gives the lookup screen the same
 * result and lets it refresh. The `started` field links the two helpers: `edit` stores the intent
 * and `close` sends the result back for it, so the calls must alternate, edit then close.
 */
package fr.torralio.android.dictionnaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import fr.torralio.android.dictionnaires.common.R;

/** The contribution editor as the lookup screen opens it (no server: each save's sync fails, the rows stay sent). */
@RunWith(RobolectricTestRunner.class)
public class ContribEditorTest {
    private SearchActivity search;
    /**
     * Holds the intent from the most recent `edit`; `close` needs it to route the result back to
     * the lookup screen.
     */
    private Intent started;

    @Before
    public void launch() throws Exception {
        // The test starts with no contributions, so the first edit of a word carries a null "def"
        // extra.
        Device.clearData("en-fr", "fr-en");
        search = Device.<SearchActivity>launch(Device.launcherIntent()).get();
    }

    /** A saved definition shows at once in the result (credited), the suggestions and the contributions page. */
    @Test
    public void savedDefinitionShowsAtOnce() {
        ContribEditor editor = edit("kitten", null);
        // A new contribution starts out public.
        assertTrue(((CheckBox) editor.findViewById(R.id.chk_public)).isChecked());
        ((EditText) editor.findViewById(R.id.edit)).setText("chaton");
        // Saving through the menu item makes the editor finish itself; `close` then checks that
        // the result is OK.
        editor.onOptionsItemSelected(Device.menuItem(editor, R.id.ok));
        close(editor, Activity.RESULT_OK);
        assertEquals("KITTEN\n\nchaton", text(R.id.def).trim());
        assertEquals("Contributions: Anonymous", text(R.id.copyright).split("\n")[1]);

        final AutoCompleteTextView word = search.findViewById(R.id.word);
        word.setText("kit");
        Device.settle();
        final CursorAdapter suggestions = (CursorAdapter) word.getAdapter();
        // Typing the three-letter prefix and settling lets the suggestion query run, and the
        // contributed word comes back first.
        assertEquals("kitten", suggestions.convertToString((Cursor) suggestions.getItem(0)));

        // The second edit receives the saved definition as an html paragraph, and the editor shows
        // it as plain text.
        editor = edit("kitten", "<p dir=\"ltr\">chaton</p>");
        assertEquals("chaton", ((EditText) editor.findViewById(R.id.edit)).getText().toString().trim());
        ((CheckBox) editor.findViewById(R.id.chk_public)).setChecked(false);
        ((EditText) editor.findViewById(R.id.edit)).setText("chaton, petit chat");
        editor.onOptionsItemSelected(Device.menuItem(editor, R.id.ok));
        close(editor, Activity.RESULT_OK);
        assertEquals("KITTEN\n\nchaton, petit chat", text(R.id.def).trim());
        // private, and sent (the sync fails: no server) or still waiting for its turn
        assertTrue(contributions().matches("  - query: kitten name: English-French date: \u26B7  [\u21B7\u27F2]\n"));
    }

    /** Deleting asks first; leaving with changes asks to save, discard or stay. */
    @Test
    public void deleteAndLeaveAsk() {
        ContribEditor editor = edit("cat", null);
        ((EditText) editor.findViewById(R.id.edit)).setText("chat noir");
        // Leaving with unsaved text opens a three-way dialog, and the neutral button keeps the
        // editor open.
        editor.onBackPressed();
        answer(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(editor.isFinishing());
        editor.onBackPressed();
        // The negative button discards the text: the result is CANCELED and the definition stays
        // unchanged.
        answer(DialogInterface.BUTTON_NEGATIVE);
        close(editor, Activity.RESULT_CANCELED);
        assertFalse(text(R.id.def).contains("chat noir"));

        editor = edit("cat", null);
        ((EditText) editor.findViewById(R.id.edit)).setText("chat noir");
        editor.onBackPressed();
        // The positive button saves on the way out, so the result is OK and the new text shows.
        answer(DialogInterface.BUTTON_POSITIVE);
        close(editor, Activity.RESULT_OK);
        assertTrue(text(R.id.def).contains("chat noir"));

        editor = edit("cat", "<p dir=\"ltr\">chat noir</p>");
        // Delete asks first, and the negative button leaves the editor running.
        editor.onOptionsItemSelected(Device.menuItem(editor, R.id.del));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(editor.isFinishing());
        editor.onOptionsItemSelected(Device.menuItem(editor, R.id.del));
        answer(DialogInterface.BUTTON_POSITIVE);
        close(editor, Activity.RESULT_OK);
        assertFalse(text(R.id.def).contains("chat noir"));
        // An empty string means the contributions page has no rows left once the deletion is done.
        assertEquals("", contributions());
    }

    /** Looks the word up, taps the edit button and opens the editor it starts. */
    private ContribEditor edit(final String word, final String def) {
        ((AutoCompleteTextView) search.findViewById(R.id.word)).setText(word);
        search.findViewById(R.id.btn_ok).performClick();
        Device.settle();
        search.findViewById(R.id.edit_btn).performClick();
        // getNextStartedActivity removes the intent from the queue, so each tap is read only once.
        started = shadowOf(search).getNextStartedActivity();
        assertEquals(word, started.getStringExtra("word"));
        assertEquals(def, started.getStringExtra("def"));
        // setup() runs create, start and resume, so the editor's views exist before the test
        // touches them.
        return Robolectric.buildActivity(ContribEditor.class, started).setup().visible().get();
    }

    /** Hands the editor's result back to the lookup screen. */
    private void close(final Activity editor, final int result) {
        assertTrue(editor.isFinishing());
        assertEquals(result, shadowOf(editor).getResultCode());
        // Delivers the result to the lookup screen's onActivityResult, and settle lets the refresh
        // it starts post its output.
        shadowOf(search).receiveResult(started, result, null);
        Device.settle();
    }

    private static void answer(final int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Device.settle();
    }

    /** The drawer's contributions page: each row's word, dictionary and status marks. */
    private String contributions() {
        final ListView drawer = search.findViewById(R.id.left_drawer_list);
        // Position 3 opens the contributions page; the view argument may be null because only the
        // position is used.
        drawer.performItemClick(null, 3, 3);
        return Device.screen(search.findViewById(R.id.bm_lst));
    }

    private String text(final int id) {
        return ((TextView) search.findViewById(id)).getText().toString();
    }
}
