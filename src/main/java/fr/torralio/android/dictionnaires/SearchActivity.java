/*
 * Runs the main dictionary search screen: the user types a word in an autocomplete field, picks a
 * dictionary from the action bar list, and the chosen DictionaryDatabase searches asynchronously,
 * reporting back through the onStart, onEntry and onFinish listener methods that fill the
 * definition view. A guard flag together with lastQuery links each submitted search to its
 * completion callback. Deferred work, such as searches requested by intents, install prompts and
 * the long back press, goes through a Handler that holds the activity only weakly. The lifecycle
 * relies on flags set in setupViews and onNewIntent that onResume consumes, while onPause stores
 * the dictionary id, zoom and TTS state in private preferences.
 */
package fr.torralio.android.dictionnaires;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import fr.torralio.android.dictionnaires.bookmarks.DictionaryDatabase;
import fr.torralio.android.dictionnaires.bookmarks.DictionaryManager;
import fr.torralio.android.dictionnaires.bookmarks.FontLoaderHolder;
import fr.torralio.android.dictionnaires.common.R;
import fr.torralio.android.dictionnaires.contribs.ContribSyncHolder;
import fr.torralio.android.dictionnaires.history.NavigationHistory;
import fr.torralio.android.dictionnaires.market.Market;
import fr.torralio.android.dictionnaires.panels.HomePanel;
import fr.torralio.android.dictionnaires.report.ErrorReport;
import fr.torralio.android.util.HtmlUtils;
import fr.torralio.android.util.StringUtils;
import fr.torralio.android.util.ViewUtils;

import java.lang.ref.WeakReference;

public class SearchActivity extends AppCompatActivity implements DictionaryDatabase.SearchListener {
    private AutoCompleteTextView wordInput;
    private View bannerView;
    private ImageButton okButton;
    private TextView definitionView;
    private ScrollView definitionScroll;
    private DictionaryListAdapter dictionaryAdapter;
    private DictionaryManager dictionaries;

    /**
     * Decides whether selectDictionary also rebuilds the current-dictionary state: NEVER skips the
     * rebuild, ALWAYS forces it, and IF_CHANGED rebuilds only when the action bar index differs
     * from the one selected before the call.
     */
    private enum SelectMode {
        NEVER,
        ALWAYS,
        IF_CHANGED
    }

    /**
     * Pixel size of the definition text as laid out, captured once in setupViews; setZoom always
     * multiplies this base rather than the current size, so zooms do not compound (base 40px at
     * 1.5 gives 60px, and then 1.0 gives 40px again).
     */
    private float baseTextSize;
    private float zoomFactor = 1f;

    /**
     * Set in setupViews and cleared by the first onResume, so preferences are restored only once
     * per activity instance and not on every resume.
     */
    private boolean restorePending = false;
    /**
     * Raised in setupViews and onNewIntent and cleared in onResume after the intent is handled, so
     * each intent is processed once.
     */
    private boolean intentPending = false;
    /**
     * Query last handed to a dictionary; onFinish uses it to bind the drawer and contribution
     * editor to the result, and it survives recreation through the instance state.
     */
    private String lastQuery = null;
    /**
     * Dictionary id (not index) captured in onPause, because onResume reloads the dictionary list
     * and positions may shift; the id is mapped back to an index there.
     */
    private int savedDicId = -1;
    /**
     * Allows only one search at a time: set by searchInDictionary and cleared only in onFinish, so
     * later requests are ignored until the current search completes.
     */
    private boolean searching = false;
    /**
     * Word captured when the context menu is built, read later when item 42 is chosen, because the
     * selection may change in between.
     */
    private CharSequence selectedText = null;
    private HomePanel drawerHelper = null;
    private final TtsController ttsController = new TtsController(this);
    private final StatusBarPinner statusBarPinner = new StatusBarPinner(this);
    private final NavigationHistory historyController = new NavigationHistory(this);
    private CopyrightLinkHandler copyrightHandler = null;
    private ContribEditHandler contribEditHandler = null;

    /**
     * Records dark-theme preference changes so onResume can recreate the activity with the new
     * theme.
     */
    private final ThemeChangeListener themeListener = new ThemeChangeListener();
    /**
     * Created during construction on the main thread, so queued messages run on the UI thread even
     * when they are posted from other threads.
     */
    private final MessageHandler uiHandler = new MessageHandler(this);

    /**
     * With a threshold of 2 the dropdown opens after two typed characters; 1000 characters is
     * never reached in practice, so callers raise it around programmatic setText calls to keep the
     * dropdown from popping up.
     */
    private void setSuggestThreshold(boolean enabled) {
        // Make the dropdown appear "on demand only" by setting the threshold to 1000 chars
        wordInput.setThreshold(enabled ? 2 : 1000);
    }

    /**
     * Reads the optional "dicID" extra and returns its list index, or -1 when none is given; the
     * caller still checks the result with isValidIndex. An unknown id schedules an install prompt
     * 500 ms later. A query, if one is found, is searched 200 ms later through the handler so the
     * dictionary list and views are ready first.
     */
    private int handleIncomingIntent(Intent intent) {
        int dicIndex = -1;
        int dicId = intent.getIntExtra("dicID", -1);

        if (dicId > -1) {
            dicIndex = dictionaries.indexOfId(dicId);
            if (!isValidIndex(dicIndex)) {
                // dictionary is missing, ask to install it
                uiHandler.sendMessageDelayed(Message.obtain(uiHandler, MessageHandler.ASK_INSTALL_MISSING_DIC, dicId, 0), 500);
            }
        }

        // try to get keyword from intent
        String query = intent.getStringExtra("keyword");
        // Keyword lookup order: "keyword", then "EXTRA_QUERY", then the standard shared-text
        // extra; the first non-empty value wins.
        if (StringUtils.isEmpty(query))
            query = intent.getStringExtra("EXTRA_QUERY");

        if (StringUtils.isEmpty(query))
            query = intent.getStringExtra(android.content.Intent.EXTRA_TEXT);

        if (!StringUtils.isEmpty(query)) {
            int dicCount = dictionaries.getEntryCount();
            // With no dictionaries installed the query is dropped, since the install prompt will
            // be shown instead; history is cleared so back does not return to older searches.
            if (dicCount > 0) {
                historyController.clear();
                uiHandler.sendMessageDelayed(Message.obtain(uiHandler, MessageHandler.DO_SEARCH, query), 200);
            }
        }
        return dicIndex;
    }

    /**
     * Entry point used by other components to show a word in a given dictionary; an unknown id
     * only triggers the install prompt. The dictionary must be selected before performSearch
     * because performSearch reads the action bar index.
     */
    public void selectDictionaryWithQuery(int dicId, String query) {
        int dicIndex = dictionaries.indexOfId(dicId);
        if (dicIndex == -1) {
            uiHandler.sendMessage(Message.obtain(uiHandler, MessageHandler.ASK_INSTALL_MISSING_DIC, dicId, 0));
        } else {
            // temporarily disable the dropdown while setting the text
            setSuggestThreshold(false);
            // Threshold raised around setText so the programmatic text does not open the
            // suggestion dropdown.
            wordInput.setText(query);
            setSuggestThreshold(true);

            selectDictionary(dicIndex, SelectMode.IF_CHANGED);
            performSearch();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the window is built with it; any failure
        // during setup is reported under "dicinit" instead of crashing, which can leave later
        // fields null.
        try {
            AppUtils.applyTheme(this);
            super.onCreate(savedInstanceState);
            this.setupViews(savedInstanceState);
        } catch (Throwable ex) {
            ErrorReport report = new ErrorReport(this, "dicinit");
            report.add("ex", ex);
            report.add("ln", 999);
            report.send();
        }
    }

    /**
     * The order matters: showHelp calls clearResults, which needs drawerHelper and
     * contribEditHandler, so it runs only after both have been built. The restore and intent flags
     * are raised last so that onResume does the dictionary selection.
     */
    private void setupViews(final Bundle savedInstanceState) {
        this.setContentView(R.layout.search_with_drawer);

        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The preferences framework keeps listeners only weakly, so the themeListener field is
        // what keeps this listener alive.
        sharedPrefs.registerOnSharedPreferenceChangeListener(themeListener);

        okButton = (ImageButton) findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSearch();
            }
        });

        wordInput = (AutoCompleteTextView) findViewById(R.id.word);
        setSuggestThreshold(true);
        // do not attempt to guess correct word while user is typing
        wordInput.setInputType(wordInput.getInputType() | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        wordInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down half of Enter is acted on, so one press triggers one search;
                // returning true keeps the field from handling Enter itself.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    performSearch();
                    return true;
                }
                return false;
            }
        });

        wordInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                // By the time this runs, the cursor-to-string converter has already put the chosen
                // suggestion into the field, so performSearch reads the chosen word.
                performSearch();
            }
        });

        ttsController.initViews(savedInstanceState);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        // list navigation mode
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        dictionaryAdapter = new DictionaryListAdapter(actionBar.getThemedContext());
        actionBar.setListNavigationCallbacks(dictionaryAdapter, new ActionBar.OnNavigationListener() {
            // The first navigation callback is skipped so that attaching the adapter does not
            // start a search; every later selection rebuilds the dictionary state and searches
            // again.
            private boolean seenBefore = false;

            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                if (seenBefore) {
                    updateCurrentDictionary();
                    performSearch();
                }
                seenBefore = true;
                return true;
            }
        });
        definitionScroll = (ScrollView) this.findViewById(R.id.scrolldef);
        copyrightHandler = new CopyrightLinkHandler(this);
        definitionView = (TextView) this.findViewById(R.id.def);
        baseTextSize = definitionView.getTextSize();

        // register the context menu below API 11 and from API 14 on
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            this.registerForContextMenu(definitionView);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                // Wrapped because the call may fail on some devices; the definition then stays
                // unselectable but the activity keeps working.
                definitionView.setTextIsSelectable(true);
            } catch (Throwable ignored) {
                //skip if not present...
            }
            definitionView.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    mode.getMenuInflater().inflate(R.menu.sel_mnu, menu);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returning false tells the framework that the menu inflated in
                    // onCreateActionMode was not changed.
                    return false; // Return false if nothing is done
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    boolean result = true;

                    final int id = item.getItemId();
                    if (id == R.id.search_sel) {
                        // Extracts the word around the current selection; searching is posted
                        // through the handler so it runs after the action item callback returns.
                        final CharSequence selText = getSelectedWord();
                        if (selText != null) {
                            postSearchText(selText);
                        }
                    } else if (id == R.id.share_sel) {
                        shareDefinition();
                    } else {
                        result = false;
                    }
                    return result;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }
            });
        }

        definitionView.setOnClickListener(new ReportLinkListener(this));

        // Loaded here for initial use and loaded again in each onResume so that dictionaries
        // installed elsewhere show up.
        dictionaries = DictionaryApp.loadDictionaries(this);

        // Clear button: empties the field and brings back focus and the keyboard so a new word can
        // be typed straight away.
        findViewById(R.id.rbtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                wordInput.setText("");
                wordInput.requestFocus();
                ViewUtils.showKeyboard(SearchActivity.this, wordInput);
            }
        });
        drawerHelper = new HomePanel(this);
        contribEditHandler = new ContribEditHandler(this);

        bannerView = AdManager.addAdToLayout(this, false, AdManager.AdPlacement.SEARCH);

        this.showHelp();

        wordInput.requestFocus();
        restorePending = true;
        intentPending = true;

        // Check for write permission (required for dictionary load)
        if (savedInstanceState == null) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
            } else {
                promptInstallIfEmpty();
            }
        }
    }

    /**
     * On a grant, the dictionary list is refreshed and the action bar adapter resynced; the count
     * taken before the refresh shows whether new dictionaries appeared, and only then is a
     * contribution sync run with the flag set to true. The install prompt runs whether or not
     * permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 10) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                int cnt = dictionaries.getEntryCount();
                dictionaries.refresh();
                syncDictionaries();
                if (dictionaries.getEntryCount() > cnt) {
                    ContribSyncHolder.getInstance().runSync(this, true);
                }
            }
            promptInstallIfEmpty();
        }
    }

    /**
     * Shows the install question 100 ms later, through the handler, only when no dictionary is
     * loaded.
     */
    private void promptInstallIfEmpty() {
        if (dictionaries.getEntryCount() == 0) {
            uiHandler.sendMessageDelayed(Message.obtain(uiHandler, MessageHandler.ASK_INSTALL), 100);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the drawer and the ad banner adapt to the new configuration without the
        // activity being recreated.
        drawerHelper.onConfigChanged(newConfig);
        AdManager.onConfigurationChanged(bannerView);
    }

    public DictionaryManager getDictionaries() {
        return dictionaries;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Items 42 (search the selected word) and 43 (enter selection mode) are added only when a
        // word can be extracted from the definition selection.
        if (v == definitionView) {
            selectedText = this.getSelectedWord();
            if (selectedText != null) {
                menu.add(0, 42, 0, this.getString(R.string.search_sel, selectedText));
                menu.add(0, 43, 0, this.getString(R.string.activate_sel_mode));
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // If selectedText is null, the item falls through to the default handling and is not
        // consumed.
        if (itemId == 42) {
            if (selectedText != null) {
                postSearchText(selectedText);
                return true; // consommé
            }
        } else if (itemId == 43) {
            // Enters selection mode by sending a synthetic double tap at (0,0): down at T, up at
            // T+20, then a second down at T+40 and up at T+60, both with T+20 as down time; the
            // events are recycled after dispatch and any failure is only logged.
            try {
                // simulate a double tap to enter the selection mode
                long downTime = SystemClock.uptimeMillis();
                MotionEvent eventDown1 = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 0, 0, 0);
                definitionView.onTouchEvent(eventDown1);
                downTime += 20;
                MotionEvent eventUp1 = MotionEvent.obtain(downTime-20, downTime, MotionEvent.ACTION_UP, 0, 0, 0);
                definitionView.onTouchEvent(eventUp1);
                downTime += 20;
                MotionEvent eventDown2 = MotionEvent.obtain(downTime-20, downTime, MotionEvent.ACTION_DOWN, 0, 0, 0);
                definitionView.onTouchEvent(eventDown2);
                downTime += 20;
                MotionEvent eventUp2 = MotionEvent.obtain(downTime-40, downTime, MotionEvent.ACTION_UP, 0, 0, 0);
                definitionView.onTouchEvent(eventUp2);
                eventDown1.recycle();
                eventUp1.recycle();
                eventDown2.recycle();
                eventUp2.recycle();
            } catch (Exception ex) {
                Log.d("NGHS_DIC", "", ex);
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every result goes to each helper; contribEditHandler and drawerHelper are null-checked
        // because a failed onCreate may never have built them.
        ttsController.onTtsResult(requestCode, resultCode, intent);
        if (this.contribEditHandler != null) contribEditHandler.onEditorResult(requestCode, resultCode, intent);
        if (this.drawerHelper != null) drawerHelper.onActivityResult(requestCode, resultCode, intent);
        super.onActivityResult(requestCode, resultCode, intent);
    }

    public void openMarketFor(int dicId) {
        Intent intent = new Intent(this, Market.class);
        intent.putExtra("dicid", dicId);
        this.startActivity(intent);
    }

    public void openMarket() {
        Intent intent = new Intent(this, Market.class);
        startActivity(intent);
    }

    public void openSettings() {
        Intent intent = new Intent(this, Settings.class);
        startActivity(intent);
    }

    public void showAbout() {
        AppUtils.showAboutDialog(this, dictionaries);
    }

    public void toggleTts() {
        ttsController.toggleTts();
    }

    /**
     * Returns -1 when nothing is selected or the action bar index is beyond the loaded entries,
     * for example right after the list shrank.
     */
    private int getCurrentDicId() {
        final int index = getSelectedIndex();
        if ((index > -1) && (index < dictionaries.getEntryCount())) {
            return dictionaries.getEntry(index).getInfo().getId();
        } else {
            return -1;
        }
    }

    int getSelectedIndex() {
        return getSupportActionBar().getSelectedNavigationIndex();
    }

    /**
     * select a dictionary, by index, falling back to the first one if index is out of range
     */
    void selectDictionary(int index, SelectMode selectMode) {
        try {
            if (!isValidIndex(index)) {
                if (isValidIndex(0)) {
                    index = 0;
                } else {
                    return;
                }
            }
            final int oldIndex = getSelectedIndex();
            getSupportActionBar().setSelectedNavigationItem(index);
            if ((selectMode == SelectMode.ALWAYS) || ((selectMode == SelectMode.IF_CHANGED) && (oldIndex != index))) {
                updateCurrentDictionary();
            }
        } catch (Exception e) {
            Log.w("NGHS_DICO", "setSelectedDic", e);
        }
    }

    /**
     * Checks against the adapter count, which matches the dictionary list only after
     * syncDictionaries has run.
     */
    boolean isValidIndex(int index) {
        return (index >= 0) && (index < dictionaryAdapter.getCount());
    }

    /**
     * rebuild autocomplete datasource, clear suggestions, rebuild histo.. should be called when dictionary is changed
     */
    private void updateCurrentDictionary() {
        try {
            int dicIndex = this.getSelectedIndex();
            final int count = dictionaries.getEntryCount();
            if (dicIndex < 0) {
                dicIndex = 0;
                selectDictionary(dicIndex, SelectMode.NEVER);
            }
            if ((dicIndex < 0) || (dicIndex >= count)) {
                return;
            }
            final DictionaryDatabase db = dictionaries.getEntry(dicIndex);
            // The adapter starts with no cursor and maps the "key" column into the row's text
            // view; rows get a cursor only when the filter provider runs a query.
            SimpleCursorAdapter adapter = new SimpleCursorAdapter(SearchActivity.this, R.layout.auto_comp_item, null, new String[]{"key"}, new int[]{R.id.txt}, 0) {

                @Override
                public View newView(Context context, Cursor cursor, ViewGroup parent) {
                    View result = super.newView(context, cursor, parent);
                    if (result != null) {
                        View txtView = result.findViewById(R.id.txt);
                        if (txtView != null) { // must exists!
                            ((TextView) txtView).setTypeface(wordInput.getTypeface());
                        }
                    }
                    return result;
                }
            };

            // One provider serves both as the filter query source and as the cursor-to-text
            // converter, so a chosen suggestion turns into the same word the database matched.
            final WordSearchProvider provider = new WordSearchProvider(db);
            adapter.setFilterQueryProvider(provider);
            adapter.setCursorToStringConverter(provider);
            wordInput.setAdapter(adapter);

            // Refreshes the pinned notification and the TTS language for the new dictionary, and
            // invalidates the menu so the reverse-dictionary item is recomputed.
            statusBarPinner.showNotification();
            ttsController.selectBestLanguage();
            supportInvalidateOptionsMenu();

            Analytics.trackEvent(this,
                    "logic",
                    "ch_dic",
                    Integer.toString(db.getInfo().getId()),
                    null);
        } catch (Throwable th) {
            Log.w("NGHS_DICO", "Search::updateCurrentDictionary()", th);
        }
    }

    /**
     * Posted rather than run directly so the search happens after the calling menu or action mode
     * callback returns; unlike DO_SEARCH, this path leaves the dropdown threshold alone.
     */
    void postSearchText(CharSequence excerpt) {
        Message.obtain(uiHandler, MessageHandler.DO_SEARCH_REF, excerpt).sendToTarget();
    }

    /**
     * Empty or whitespace-only text shows the help page. Otherwise the search is pushed onto
     * history first, the keyboard is hidden, a wait message replaces the old definition, and the
     * scroll is reset before the asynchronous search starts.
     */
    private void performSearch() {
        final String searchText = getQueryText();
        if (searchText.length() > 0) {
            final int itemIndex = getSelectedIndex();
            if ((itemIndex >= 0) && (itemIndex < dictionaries.getEntryCount())) {
                final DictionaryDatabase db = dictionaries.getEntry(itemIndex);
                historyController.pushSearch(db.getInfo().getId(), searchText);
                this.refreshKeyboard();
                definitionView.setText(R.string.please_wait);
                this.clearResults();
                definitionScroll.scrollTo(0, 0);
                searchInDictionary(itemIndex, searchText);
            }
            AdManager.sendScreen(searchText);
        } else {
            this.showHelp();
        }
    }

    /**
     * Hides the keyboard immediately and once more 10 ms later through REFRESH_WORD.
     */
    public final void refreshKeyboard() {
        ViewUtils.hideKeyboard(this, wordInput);
        uiHandler.sendMessageDelayed(Message.obtain(uiHandler, MessageHandler.REFRESH_WORD), 10);
    }

    /**
     * Help is pushed onto the navigation history like a search, so back can return to it.
     */
    public final void showHelp() {
        HtmlUtils.setHtmlText(definitionView, this.getString(R.string.help));
        copyrightHandler.hideCopyright();
        clearResults();
        historyController.pushHelp();
    }

    public void clearResults() {
        drawerHelper.clearList();
        contribEditHandler.hideEditButton();
    }

    /**
     * Does nothing while another search is running; the button stays disabled until onFinish
     * re-enables it.
     */
    private void searchInDictionary(int dicIndex, String query) {
        if (!searching) {
            if ((dicIndex >= 0) && (dicIndex < dictionaries.getEntryCount())) {
                searching = true;
                okButton.setEnabled(false);
                DictionaryDatabase db = dictionaries.getEntry(dicIndex);
                lastQuery = query;
                // This activity is passed as listener, so the results come back through onStart,
                // onEntry and onFinish; the contribution setting decides whether user
                // contributions are included.
                db.search(query, this, Settings.isContribShown(this), true);
                Analytics.trackEvent(this,
                        "logic",
                        "search_word",
                        query,
                        null);
            } else {
                Log.w("NGHS_DICO", "Dictionary  #" + dicIndex + " not found!");
            }
        }
    }

    public String getQueryText() {
        // Trimmed, so "  chat " is searched as "chat" and a field holding only spaces counts as
        // empty.
        return wordInput.getText().toString().trim();
    }

    @Override
    public void onStart(DictionaryDatabase sender) {
        contribEditHandler.resetContribs(sender);
    }

    @Override
    public void onEntry(DictionaryDatabase sender, String word, String def, String author) {
        contribEditHandler.addContrib(sender, word, def, author);
    }

    @Override
    public void onFinish(DictionaryDatabase sender, boolean partialResult, CharSequence definition) {
        if (definition == null) {
            HtmlUtils.setHtmlText(definitionView, this.getString(R.string.no_result));
            copyrightHandler.hideCopyright();
            clearResults();
            drawerHelper.showEntry(null, null);
        } else {
            HtmlUtils.setTextSafely(definitionView, definition);
            copyrightHandler.showCopyright((sender.getInfo().getCopyright() + "\n" + contribEditHandler.getLicenseText()).trim());
            clearResults();
            drawerHelper.showEntry(sender.getInfo(), lastQuery);
        }

        contribEditHandler.bindDictionary(sender.getInfo(), lastQuery);
        searching = false;
        okButton.setEnabled(true);
        wordInput.dismissDropDown();
    }

    /**
     * The theme flag is reset on pause so that only preference changes made while the activity is
     * away, for example in Settings, trigger a recreate on resume; the dictionary id and zoom are
     * saved for the next start.
     */
    @Override
    protected void onPause() {
        themeListener.reset();
        savedDicId = this.getCurrentDicId();
        this.saveSearchParams();
        ttsController.stopPlayback();
        AdManager.pauseView(bannerView);

        super.onPause();
    }

    /**
     * setIntent makes getIntent in onResume return this new intent; the flag asks onResume to
     * handle it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
        intentPending = true;
    }

    /**
     * The dictionary index is chosen by priority: the id saved in onPause, then on first resume
     * the id from preferences, then a valid index from a pending intent. Selection uses ALWAYS so
     * the autocomplete adapter is rebuilt against the freshly loaded database objects.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Resume ads
        AdManager.resumeView(bannerView);

        // reload dictionaries
        dictionaries = DictionaryApp.loadDictionaries(this);
        // And refresh the dictionary list
        syncDictionaries();

        int dicIndex = dictionaries.indexOfId(savedDicId);
        if (restorePending) {
            restorePending = false;
            dicIndex = restoreSearchParams();
            ttsController.recheckTtsData();
        }

        // check if we need to reselect a dictionary
        if (intentPending) {
            int intentDic = handleIncomingIntent(getIntent());
            if (isValidIndex(intentDic)) {
                dicIndex = intentDic;
            }
            intentPending = false;
        }

        statusBarPinner.restorePinState();
        try {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            Typeface defFont = copyrightHandler.getCopyrightTypeface();
            // The alternative font replaces the default only when "use_alt_font" is on; the
            // reference comparison applies a font only when it actually changed.
            if (prefs.getBoolean("use_alt_font", false)) {
                defFont = FontLoaderHolder.getInstance(this).getTypeface();
            }
            if (defFont != wordInput.getTypeface()) {
                wordInput.setTypeface(defFont);
                definitionView.setTypeface(defFont);
                Log.w("NGHS_DICO", "Font changed");
            }
            drawerHelper.refresh();

        } catch (Throwable th) {
            Log.w("NGHS_DICO", "or", th);
        }
        selectDictionary(dicIndex, SelectMode.ALWAYS);
        // When the theme changed, the activity is recreated through the handler and the
        // contribution sync is skipped for this resume.
        if (themeListener.isThemeChanged()) {
            themeListener.reset();
            uiHandler.sendEmptyMessage(MessageHandler.RECREATE);
        } else {
            ContribSyncHolder.getInstance().runSync(this, false);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            if (dictionaries != null) {
                // Dictionaries are closed on a background thread so onDestroy does not block the
                // UI thread.
                new Thread() {
                    public void run() {
                        try {
                            dictionaries.clearEntries();
                        } catch (Throwable ex) {
                            Log.w("NGHS_DICO", "closeAll()", ex);
                        }
                    }
                }.start();
            }

            ttsController.shutdownTts();
            drawerHelper.closeStore();
            ContribSyncHolder.getInstance().runSync(this, false);
        } catch (Exception ex) {
            Log.w("NGHS_DICO", "Search::onDestroy()", ex);
        }
        AdManager.destroyView(bannerView);

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The dictionary is saved by id rather than index, because the list may be ordered
        // differently when the activity is rebuilt.
        outState.putInt("currentDicID", this.getCurrentDicId());
        outState.putString("lastQuery", lastQuery);
        outState.putString("currentQuery", this.getQueryText());
        drawerHelper.saveState(outState);
        contribEditHandler.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Restores selection, query and helper state; any failure is logged so a bad bundle cannot
     * crash the restore.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        try {
            final int dicId = savedInstanceState.getInt("currentDicID", -1);
            this.selectDictionary(dictionaries.indexOfId(dicId), SelectMode.IF_CHANGED);
            lastQuery = savedInstanceState.getString("lastQuery");
            wordInput.setText(StringUtils.nullToEmpty(savedInstanceState.getString("currentQuery")));
            drawerHelper.restoreState(dicId, lastQuery, savedInstanceState);
            contribEditHandler.restoreState(dicId, lastQuery, savedInstanceState);
        } catch (Exception ex) {
            Log.w("NGHS_DICO", "Search::onRestoreInstanceState()", ex);
        }
    }

    /**
     * Kept in the private "SEARCH_PARAM" preferences; apply writes asynchronously so onPause does
     * not wait on disk.
     */
    protected void saveSearchParams() {
        final SharedPreferences settings = getSharedPreferences("SEARCH_PARAM", MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putInt("currentDicID", this.getCurrentDicId());
        editor.putFloat("zoom", this.getZoom());
        ttsController.saveState(editor);
        editor.apply();
    }

    protected int restoreSearchParams() {
        final SharedPreferences settings = getSharedPreferences("SEARCH_PARAM", MODE_PRIVATE);
        ttsController.restoreState(settings);
        // The current zoom is the default, so a missing key keeps the factor unchanged; the
        // returned index comes from the saved id.
        this.setZoom(settings.getFloat("zoom", this.getZoom()));
        return dictionaries.indexOfId(settings.getInt("currentDicID", -1));
    }

    /**
     * Notifications are cleared before finishing so the pinned status bar entry does not outlive
     * the screen.
     */
    public void closeSearch() {
        this.statusBarPinner.clearNotifications();
        super.finish();
    }

    public void syncDictionaries() {
        dictionaryAdapter.setDictionaries(dictionaries);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.search_mnu, menu);
        return true;
    }

    /**
     * The reverse-dictionary item is shown only when a dictionary is selected and the manager
     * finds a reverse entry for it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem reverseBtn = menu.findItem(R.id.reverse_dic);
        final int itemIndex = getSelectedIndex();
        boolean reverseVisible = false;
        if ((itemIndex > -1) && (itemIndex < dictionaries.getEntryCount())) {
            reverseVisible = (dictionaries.findReverseEntry(dictionaries.getEntry(itemIndex)) != null);
        }
        reverseBtn.setVisible(reverseVisible);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // The drawer gets first chance at every menu item; anything it consumes is not handled
        // here.
        if (drawerHelper.onMenuItemSelected(item)) {
            return true;
        }

        final int itemId = item.getItemId();
        if (itemId == R.id.share) {
            this.shareDefinition();
            result = true;
        } else if (itemId == R.id.zoom75) {
            setZoom(0.75f);
            result = true;
        } else if (itemId == R.id.zoom100) {
            setZoom(1f);
            result = true;
        } else if (itemId == R.id.zoom125) {
            setZoom(1.25f);
            result = true;
        } else if (itemId == R.id.zoom150) {
            setZoom(1.5f);
            result = true;
        } else if (itemId == R.id.zoom200) {
            setZoom(2f);
            result = true;
        } else if (itemId == R.id.zoom250) {
            setZoom(2.5f);
            result = true;
        } else if (itemId == R.id.add_dic) {
            this.openMarket();
            result = true;
        } else if (itemId == R.id.reverse_dic) {
            final int itemIndex = getSelectedIndex();
            if ((itemIndex > -1) && (itemIndex < dictionaries.getEntryCount())) {
                DictionaryDatabase db = dictionaries.findReverseEntry(dictionaries.getEntry(itemIndex));
                if (db != null) {
                    final int dicId = db.getInfo().getId();
                    this.selectDictionary(dictionaries.indexOfId(dicId), SelectMode.IF_CHANGED);
                    Analytics.trackEvent(this,
                            "logic",
                            "rv_dic",
                            Integer.toString(dicId),
                            null);
                }
            }
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    // -------- Gestion sélection dans la définition
    private CharSequence getSelectedWord() {
        String sel;
        try {
            sel = StringUtils.extractWord(definitionView.getText(), definitionView.getSelectionStart(), definitionView.getSelectionEnd(), 128).toString();
        } catch (Throwable ex) {
            Log.w("NGHS_DICO", "wordSel", ex);
            sel = null;
        }
        return sel;
    }

    /**
     * With no selection the text from the cursor to the end is returned (cursor 5 in 20 characters
     * gives characters 5 to 19); a forward selection returns its range, a reversed one is swapped
     * (start 8, end 3 gives 3 to 8), and negative positions return the whole text.
     */
    public CharSequence getSelectedDefinitionText() {
        CharSequence result;
        final int selStart = definitionView.getSelectionStart();
        final int selEnd = definitionView.getSelectionEnd();
        result = definitionView.getText();
        if ((selStart == selEnd) && (selStart >= 0)) {
            result = result.subSequence(selStart, result.length());
        } else if (selEnd >= selStart) {
            if ((selStart >= 0) && (selEnd > selStart)) {
                result = result.subSequence(selStart, selEnd);
            }
        } else {
            if ((selEnd >= 0) && (selStart > selEnd)) {
                result = result.subSequence(selEnd, selStart);
            }
        }
        return result;
    }

    /**
     * Returns an empty string when nothing valid is selected or the adapter lookup fails.
     */
    String getCurrentDicLabel() {
        String result = "";
        try {
            final int itemIndex = getSelectedIndex();
            if (isValidIndex(itemIndex)) {
                result = dictionaryAdapter.getDictionaryLabel(itemIndex);
            }
        } catch (Throwable ignored) {
            //skip
        }
        return result;
    }

    void shareDefinition() {
        drawerHelper.shareList();
    }

    /**
     * Sizes are in raw pixels because baseTextSize came from getTextSize, which reports pixels.
     */
    private void setZoom(float zoom) {
        this.zoomFactor = zoom;
        definitionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * zoom);
    }

    private float getZoom() {
        return zoomFactor;
    }

    /**
     * Safe to call off the UI thread because the dialog is shown when the handler processes the
     * message.
     */
    public void postErrorDialog(String message) {
        uiHandler.obtainMessage(MessageHandler.RAISE_ERROR, message).sendToTarget();
    }

    void showMessageDialog(final String msg) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Failures in the drawer's post-create step are reported under "dicpc" rather than crashing.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        try {
            super.onPostCreate(savedInstanceState);
            drawerHelper.onPostCreate(savedInstanceState);
        } catch (Throwable e) {
            ErrorReport report = new ErrorReport(this, "dicpc");
            report.add("ex", e);
            report.add("ln", 888);
            report.send();
        }
    }

    /**
     * Pressing back schedules GO_BACK_NOW for 700 ms later; onKeyUp cancels it, so only holding
     * the key that long clears history and leaves, while a short press goes through onBackPressed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("NGHS_DICO", "onKeyDown " + keyCode);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            uiHandler.sendEmptyMessageDelayed(MessageHandler.GO_BACK_NOW, 700);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            uiHandler.removeMessages(MessageHandler.GO_BACK_NOW);
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        final boolean result;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.goBackNow();
            result = true;
        } else {
            result = super.onKeyLongPress(keyCode, event);
        }
        return result;
    }

    /**
     * Clears the navigation history and then runs the default back action, skipping history.
     */
    public void goBackNow() {
        historyController.clear();
        super.onBackPressed();
    }

    /**
     * Back first closes an open drawer, then steps back through search history, and only when the
     * history has nothing left to handle does it fall back to the default behaviour.
     */
    @Override
    public void onBackPressed() {
        if ((drawerHelper != null) && drawerHelper.isDrawerOpen()) {
            drawerHelper.closeDrawer();
        } else if (!historyController.handleBack()) {
            // NOT done, so...
            super.onBackPressed();
        }
    }

    public HomePanel getDrawerHelper() {
        return drawerHelper;
    }

    public NavigationHistory getHistoryController() {
        return historyController;
    }

    public ScrollView getDefinitionScroll() {
        return definitionScroll;
    }

    /**
     * Holds the activity weakly so delayed messages do not keep a destroyed activity alive;
     * messages that arrive after the activity is collected are dropped.
     */
    private static class MessageHandler extends Handler {
        public static final int ASK_INSTALL = 1;
        public static final int RAISE_ERROR = 2;
        public static final int DO_SEARCH_REF = 3;
        public static final int DO_SEARCH = 5;
        public static final int RECREATE = 6;
        public static final int REFRESH_WORD = 7;
        public static final int ASK_INSTALL_MISSING_DIC = 8;
        public static final int GO_BACK_NOW = 9;

        final WeakReference<SearchActivity> activityRef;

        public MessageHandler(SearchActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final SearchActivity activity = activityRef.get();
            // arg1 is copied into a final local because the Message is recycled after dispatch,
            // while the dialog button that uses it is clicked later.
            final int arg1 = msg.arg1;
            if (activity != null) {
                try {
                    switch (msg.what) {
                        case ASK_INSTALL:
                            new AlertDialog.Builder(activity)
                                    .setTitle(R.string.question)
                                    .setMessage(R.string.ask_install)
                                    .setPositiveButton(R.string.yes,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    activity.openMarket();
                                                }
                                            }
                                    )
                                    .setNegativeButton(R.string.no, null)
                                    .show();
                            break;

                        case ASK_INSTALL_MISSING_DIC:
                            new AlertDialog.Builder(activity)
                                    .setTitle(R.string.question)
                                    .setMessage(R.string.ask_install_missing_dic)
                                    .setPositiveButton(R.string.yes,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    activity.openMarketFor(arg1);
                                                }
                                            }
                                    )
                                    .setNegativeButton(R.string.no, null)
                                    .show();
                            break;

                        case GO_BACK_NOW:
                            activity.goBackNow();
                            break;

                        case RAISE_ERROR:
                            activity.showMessageDialog((String) msg.obj);
                            break;

                        case REFRESH_WORD:
                            ViewUtils.hideKeyboard(activity, activity.wordInput);
                            break;

                        // DO_SEARCH is used for intent queries and keeps the dropdown closed while
                        // setting the text; DO_SEARCH_REF, used for words picked from the
                        // definition, sets the text without changing the threshold.
                        case DO_SEARCH:
                            activity.setSuggestThreshold(false);
                            activity.wordInput.setText((CharSequence) msg.obj);
                            activity.performSearch();
                            activity.setSuggestThreshold(true);
                            break;

                        case DO_SEARCH_REF:
                            activity.wordInput.setText((CharSequence) msg.obj);
                            activity.performSearch();
                            break;

                        case RECREATE:
                            Log.w("NGHS_DICO", "will recreate");
                            activity.recreate();
                            break;

                    }
                    super.handleMessage(msg);
                } catch (Throwable ex) {
                    // Restores the normal threshold in case an exception interrupted DO_SEARCH
                    // after it had been raised.
                    activity.setSuggestThreshold(true);
                    Log.w("NGHS_DICO", "hm", ex);
                }
            }
        }
    }

    /**
     * The flag stays set after the first "use_dark_theme" change until reset is called, so several
     * changes still produce a single recreate.
     */
    private static class ThemeChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        private boolean darkThemeChanged = false;

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
            if (!darkThemeChanged && "use_dark_theme".equals(key)) {
                darkThemeChanged = true;
            }
        }

        public boolean isThemeChanged() {
            return darkThemeChanged;
        }

        public void reset() {
            darkThemeChanged = false;
        }
    }
}
