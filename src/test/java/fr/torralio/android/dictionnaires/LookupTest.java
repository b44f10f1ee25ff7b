/*
 * Checks the lookup screen's core behaviour through its widgets, menus, intents and lifecycle.
 * `launch` installs the dictionaries, resets the process and starts the activity with window
 * focus. It stores the controller and the screen in fields that every other helper reads, so it
 * must run before them. `lookUp` types a word, taps OK and settles, so its return value reflects
 * the finished background lookup. Menus are built directly with a MenuBuilder rather than through
 * the action bar. `started` reads launched intents while skipping permission requests.
 */
package fr.torralio.android.dictionnaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.MenuBuilder;
import android.speech.tts.TextToSpeech;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import fr.torralio.android.dictionnaires.bookmarks.DictionaryDatabase;
import fr.torralio.android.dictionnaires.common.R;
import fr.torralio.android.dictionnaires.contribs.ContribSyncHolder;
import fr.torralio.android.dictionnaires.market.Market;
import fr.torralio.android.util.HtmlUtils;

@RunWith(RobolectricTestRunner.class)
public class LookupTest {
    private ActivityController<SearchActivity> controller;
    private SearchActivity screen;

    private SearchActivity launch(final Intent intent, final String... lists) throws Exception {
        // The dictionaries are installed before newProcess, so the restarted application finds
        // them.
        Device.installDictionaries(lists);
        Device.newProcess();
        // windowFocusChanged(true) gives the screen the window focus that a real launch would give
        // it.
        controller = Device.<SearchActivity>launch(intent).windowFocusChanged(true);
        return screen = controller.get();
    }

    private SearchActivity launch() throws Exception {
        // The default pair puts English-French at navigation index 0 and French-English at index
        // 1.
        return launch(Device.launcherIntent(), "en-fr", "fr-en");
    }

    private TextView view(final int id) {
        return (TextView) screen.findViewById(id);
    }

    private String def() {
        return view(R.id.def).getText().toString();
    }

    private String lookUp(final String word) {
        view(R.id.word).setText(word);
        screen.findViewById(R.id.btn_ok).performClick();
        // Device.settle lets forty steps of 100 ms of main-thread time pass, with short real
        // sleeps between them, so the background lookup can finish.
        Device.settle();
        return def();
    }

    private String help() {
        return HtmlUtils.toSpanned(screen.getString(R.string.help)).toString();
    }

    /** The options menu as the screen builds and prepares it; clicks the item. */
    private Menu menu(final int clickId) {
        final MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        // A clickId of 0 only builds and prepares the menu, without clicking anything.
        if (clickId != 0) screen.onOptionsItemSelected(menu.findItem(clickId));
        Device.settle();
        return menu;
    }

    /** OK, the keyboard's Enter (search) key: the scrambled text definition as bullets with the copyright; no result; empty: help. */
    @Test
    public void looksUpWords() throws Exception {
        launch();
        assertEquals("CAT\n\n• chat (n.m.)\n• chatte (n.f.)", lookUp("cat").trim());
        assertTrue(view(R.id.copyright).getText().toString().startsWith("Made-up word list, for tests"));
        view(R.id.word).setText("dog");
        // The keyboard's search action looks the word up in the same way as the OK button.
        view(R.id.word).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Device.settle();
        assertTrue(def().contains("• chien (n.m.)"));
        assertTrue(lookUp("zebra").startsWith("No result"));
        // A blank word brings back the help page instead of a "No result" message.
        assertEquals(help(), lookUp("  "));
    }

    /** Wildcards list the matching entries. */
    @Test
    public void wildcardsListTheMatches() throws Exception {
        launch();
        // (?s) lets the dot match newlines; the matches are listed in alphabetical order.
        assertTrue(lookUp("c*").matches("(?s)CAR.*CAT.*CHAIR.*CITY.*"));
        // "%" works like "*", and "?" and "_" each stand for one character: "_ar" matches CAR
        // only.
        assertTrue(lookUp("ci%").matches("(?s)CITY\\n.*"));
        assertTrue(lookUp("ca?").matches("(?s)CAR.*CAT.*"));
        assertTrue(lookUp("_ar").matches("(?s)CAR\\n.*"));
    }

    /** Suggestions merge keys, public notes and one's own contributions; a pick looks up. */
    @Test
    public void suggestsAndLooksUpAPick() throws Exception {
        launch();
        final DictionaryDatabase enFr = screen.getDictionaries().getEntry(0);
        // Writes two public notes into English-French and commits them with finish(true).
        final DictionaryDatabase.ContribWriter writer = enFr.openWriter();
        writer.begin();
        writer.writeEntry("cave", "cave (n.f.)", "Ann", 5, 7);
        writer.writeEntry("cat", "matou (n.m.)", "Ann", 5, 8);
        writer.finish(true);
        // The user's own contribution is stored under id 101, and the English-French suggestions
        // pick it up.
        ContribSyncHolder.getStore().addEntry(101, "cab", "taxi (n.m.)", true);
        final AutoCompleteTextView word = (AutoCompleteTextView) view(R.id.word);
        word.setText("c");
        Device.settle();
        // One letter gives no suggestions; the second letter brings them.
        assertEquals(0, word.getAdapter().getCount());
        word.setText("ca");
        Device.settle();
        final CursorAdapter suggestions = (CursorAdapter) word.getAdapter();
        final StringBuilder keys = new StringBuilder();
        for (int i = 0; i < suggestions.getCount(); i++) keys.append(suggestions.convertToString((Cursor) suggestions.getItem(i))).append(' ');
        // "cat" is both a dictionary key and a public note but is listed once, and the merged keys
        // come out sorted.
        assertEquals("cab car cat cave ", keys.toString());
        word.showDropDown(); // the framework's part, which this host's hidden window keeps from running
        // Committing the completion at position 3 picks "cave" and looks it up.
        word.onCommitCompletion(new CompletionInfo(3, 3, "cave"));
        Device.settle();
        assertTrue(def().contains("cave (n.f.)"));
        // The dictionary's own definition comes first, followed by the public note for the same
        // word.
        assertTrue(lookUp("cat").matches("(?s)CAT.*chat.*CAT.*matou.*"));
    }

    /** The action-bar list re-runs the word (html colours); the reverse menu switches back. */
    @Test
    public void choosesADictionary() throws Exception {
        launch();
        // "chat" has no entry in English-French, so the switch that follows must re-run it in
        // French-English.
        assertTrue(lookUp("chat").startsWith("No result"));
        screen.getSupportActionBar().setSelectedNavigationItem(1);
        Device.settle();
        final Spanned def = (Spanned) view(R.id.def).getText();
        assertTrue(def.toString().startsWith("CHAT\n\nn.m. cat ; see also chatte"));
        // The first coloured span keeps the colour given in the entry's html.
        assertEquals(0xffb8860b, def.getSpans(0, def.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        // The reverse item is visible because the reverse dictionary is installed; clicking it
        // returns to index 0, where the word is not found.
        assertTrue(menu(R.id.reverse_dic).findItem(R.id.reverse_dic).isVisible());
        assertEquals(0, screen.getSupportActionBar().getSelectedNavigationIndex());
        assertTrue(def().startsWith("No result"));
    }

    /** DicID and keyword, EXTRA_QUERY (to the running screen), SEND's EXTRA_TEXT; an unknown dicID asks to install it from the Market. */
    @Test
    public void launchExtrasLookUp() throws Exception {
        launch(Device.launcherIntent().putExtra("dicID", 103), "en-fr");
        // With only English-French installed, the reverse item is hidden, and the unknown dicID
        // opens the install dialog.
        assertFalse(menu(0).findItem(R.id.reverse_dic).isVisible());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        // The Market intent has no action, which is why null is the action expected.
        final Intent market = started(null);
        assertEquals(Market.class.getName(), market.getComponent().getClassName());
        assertEquals(103, market.getIntExtra("dicid", -1));
        // A second launch with both dictionaries: dicID 102 together with the keyword opens
        // French-English on "chien".
        launch(Device.launcherIntent().putExtra("dicID", 102).putExtra("keyword", "chien"), "en-fr", "fr-en");
        assertTrue(def().startsWith("CHIEN\n\nn.m. dog"));
        // The new intent reaches the screen that is already running, through pause, newIntent and
        // resume.
        controller.pause().newIntent(Device.launcherIntent().putExtra("EXTRA_QUERY", "arbre")).resume();
        Device.settle();
        assertTrue(def().startsWith("ARBRE"));
        final Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "lune")
                .setPackage(screen.getPackageName());
        // Resolves the SEND intent to the app's own component so that launch can build the right
        // activity class.
        send.setComponent(screen.getPackageManager().resolveActivity(send, 0).getComponentInfo().getComponentName());
        launch(send, "en-fr", "fr-en");
        assertTrue(def().startsWith("LUNE"));
    }

    /** A see: link looks its word up. */
    @Test
    public void seeLinkLooksUp() throws Exception {
        launch();
        screen.getSupportActionBar().setSelectedNavigationItem(1);
        lookUp("chat");
        final TextView def = view(R.id.def);
        // Puts the caret two characters into the "chatte" link, so the click follows that link.
        Selection.setSelection((Spannable) def.getText(), def.getText().toString().indexOf("chatte") + 2);
        def.performClick();
        Device.settle();
        assertTrue(def.getText().toString().startsWith("CHATTE\n\nn.f. cat (female)"));
    }

    /** The next activity the screen started with that action (the permission request aside). */
    private Intent started(final String action) {
        Intent next;
        // Loops past permission requests; when the queue is empty, next is null and getAction()
        // then throws.
        do {
            next = shadowOf(screen).getNextStartedActivity();
        } while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()));
        assertEquals(action, next.getAction());
        return next;
    }

    private Intent sharedText() {
        final Intent chooser = started(Intent.ACTION_CHOOSER);
        // The chooser wraps the SEND intent in EXTRA_INTENT.
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send;
    }

    /** The context menu searches the selected word or starts selecting; the action mode searches or shares it. */
    @Test
    public void selectionSearchesAndShares() throws Exception {
        launch();
        screen.getSupportActionBar().setSelectedNavigationItem(1);
        final TextView def = view(R.id.def);
        // The offset is one character into "chatte", so the long click offers a search of the word
        // under the caret.
        final int at = lookUp("chat").indexOf("chatte") + 1;
        Selection.setSelection((Spannable) def.getText(), at);
        def.performLongClick();
        final AlertDialog contextMenu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Search \"chatte\"", contextMenu.getListView().getAdapter().getItem(0).toString());
        shadowOf(contextMenu).clickOnItem(0);
        Device.settle();
        assertTrue(def.getText().toString().startsWith("CHATTE"));
        lookUp("chat");
        Selection.setSelection((Spannable) def.getText(), at);
        def.performLongClick();
        // The second item starts a selection, and the test expects it to cover the head word
        // "CHAT".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("CHAT", def.getText().subSequence(def.getSelectionStart(), def.getSelectionEnd()).toString());
        // From at - 1 to at + 5 is exactly the six letters of "chatte".
        Selection.setSelection((Spannable) def.getText(), at - 1, at + 5);
        // Starts the action mode with the view's own custom selection callback, as a long press on
        // selected text would.
        final android.view.ActionMode mode = def.startActionMode(def.getCustomSelectionActionModeCallback());
        mode.getMenu().performIdentifierAction(R.id.share_sel, 0);
        assertEquals("chatte", sharedText().getStringExtra(Intent.EXTRA_TEXT));
        mode.getMenu().performIdentifierAction(R.id.search_sel, 0);
        Device.settle();
        assertTrue(def.getText().toString().startsWith("CHATTE"));
    }

    /** The app's image button, put beside OK, tells its focus listener when the focus moves to it and away. */
    @Test
    public void imageButtonReportsFocus() throws Exception {
        launch();
        // The button is added beside OK so that it can take the focus.
        final View button = new fr.torralio.android.common.ImageButton(screen, null);
        ((android.view.ViewGroup) screen.findViewById(R.id.btn_ok).getParent()).addView(button);
        final StringBuilder changes = new StringBuilder();
        button.setOnFocusChangeListener((v, has) -> changes.append(has).append(' '));
        assertTrue(button.requestFocus());
        view(R.id.word).requestFocus();
        // The listener records the gain of focus first, then its loss.
        assertEquals("true false ", changes.toString());
    }

    /** The share menu sends the word and its definition through a chooser. */
    @Test
    public void sharesTheDefinition() throws Exception {
        launch();
        final String def = lookUp("cat");
        menu(R.id.share);
        final Intent send = sharedText();
        assertEquals("cat", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text equals the definition exactly as the screen shows it.
        assertEquals(def, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private void restart() throws Exception {
        // A full teardown followed by a new process, so only the state the app has persisted
        // survives.
        controller.pause().stop().destroy();
        Device.settle();
        launch();
    }

    /** The zoom menu sets the definition's text size, kept across restarts. */
    @Test
    public void zoomIsKept() throws Exception {
        launch();
        final float base = view(R.id.def).getTextSize();
        menu(R.id.zoom250);
        assertEquals(base * 2.5f, view(R.id.def).getTextSize(), 0.01f);
        // The 0.75 zoom is set just before the restart, which checks that the last choice is the
        // one kept.
        menu(R.id.zoom75);
        restart();
        assertEquals(base * 0.75f, view(R.id.def).getTextSize(), 0.01f);
    }

    /** Back returns to the previous page and lookups, then leaves; holding back leaves at once. */
    @Test
    public void backStepsThroughTheLookups() throws Exception {
        launch();
        lookUp("cat");
        lookUp("dog");
        // Drawer row 2 shows the list view, and the first back press hides it before stepping
        // through the history.
        Device.tapDrawerRow(screen, 2);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bm_lst_view).getVisibility());
        screen.onBackPressed();
        Device.settle();
        assertEquals(View.GONE, screen.findViewById(R.id.bm_lst_view).getVisibility());
        assertTrue(def().startsWith("DOG"));
        screen.onBackPressed();
        Device.settle();
        assertTrue(def().startsWith("CAT"));
        screen.onBackPressed();
        Device.settle();
        assertEquals(help(), def());
        assertFalse(screen.isFinishing());
        // Once the history is used up and the help page is shown, one more back press finishes the
        // screen.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        launch();
        lookUp("cat");
        // A back key-down event with no key-up finishes the screen at once, even though a lookup
        // is in the history.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Device.settle();
        assertTrue(screen.isFinishing());
    }

    /** The TTS engine stand-in passes the data check the screen asks for and starts: the TTS panel shows. */
    private void ttsEngineAnswers() {
        // Passes the data check the screen asked for, then reports a successful init to the newest
        // engine.
        shadowOf(screen).receiveResult(started("android.speech.tts.engine.CHECK_TTS_DATA"), TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Device.settle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tts).getVisibility());
    }

    /** The dictionary, the zoom and the TTS panel are kept across recreation and restart. */
    @Test
    public void stateIsKept() throws Exception {
        launch();
        screen.getSupportActionBar().setSelectedNavigationItem(1);
        menu(R.id.zoom150);
        final float zoomed = view(R.id.def).getTextSize();
        Device.tapDrawerRow(screen, 7);
        // French is made available before the engine answers.
        ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.FRANCE);
        ttsEngineAnswers();
        controller.recreate();
        // recreate() builds a new activity instance, so the field must be read again from the
        // controller.
        screen = controller.get();
        Device.settle();
        assertEquals(1, screen.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals(2, screen.getSupportActionBar().getNavigationItemCount());
        assertEquals(zoomed, view(R.id.def).getTextSize(), 0.01f);
        // The recreated screen creates a new engine, which must be answered again before the panel
        // shows.
        ttsEngineAnswers();
        restart();
        assertEquals(1, screen.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals(zoomed, view(R.id.def).getTextSize(), 0.01f);
        ttsEngineAnswers();
    }

    /** Switching the dark-theme setting recreates the screen in the other theme. */
    @Test
    public void themeSwitchRecreates() throws Exception {
        launch();
        lookUp("cat");
        controller.pause();
        // The setting is changed while the screen is paused, and resume then recreates the screen.
        PreferenceManager.getDefaultSharedPreferences(screen).edit().putBoolean("use_dark_theme", true).commit();
        controller.resume();
        Device.settle();
        final SearchActivity old = screen;
        screen = controller.get();
        assertTrue(screen != old);
        final TypedValue light = new TypedValue();
        screen.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.isLightTheme, light, true);
        // A data value of 0 for isLightTheme means the recreated screen uses the dark theme.
        assertEquals(0, light.data);
        assertEquals(2, screen.getSupportActionBar().getNavigationItemCount());
        assertTrue(lookUp("dog").startsWith("DOG"));
    }
}
