/*
 * Runs the dictionary search screen. The user picks a dictionary from the action bar's list
 * navigation and types a word, with suggestions drawn from that dictionary; the lookup answer
 * comes back through onLookupResult, which fills the result text and the side panels. The
 * lifecycle methods carry the state between runs. onCreate builds the views and loads the
 * dictionary manager. onResume rebuilds the navigation list, restores the saved dictionary and
 * zoom once, applies an incoming intent keyword once, and then selects a dictionary, which rebinds
 * the suggestion adapter. onPause stores the dictionary id and zoom in the SEARCH_PARAM
 * preferences for the next restore. Deferred work goes to uiHandler as numbered messages.
 */
package fr.torralio.android.dictionnaires;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import fr.torralio.android.common.EqualsHelper;
import fr.torralio.android.common.KeyboardHelper;
import fr.torralio.android.common.NavigationAdapter;
import fr.torralio.android.common.StringHelper;
import fr.torralio.android.common.TextHelper;
import fr.torralio.android.dictionnaires.contribs.ContribManager;
import fr.torralio.android.dictionnaires.core.Dictionary;
import fr.torralio.android.dictionnaires.core.DictionaryManager;
import fr.torralio.android.dictionnaires.core.DictionaryManagers;
import fr.torralio.android.dictionnaires.core.Fonts;
import fr.torralio.android.dictionnaires.core.LookupListener;
import fr.torralio.android.dictionnaires.core.Setup;
import fr.torralio.android.dictionnaires.history.EmptyEntry;
import fr.torralio.android.dictionnaires.history.HistoryEntry;
import fr.torralio.android.dictionnaires.history.HistoryStack;
import fr.torralio.android.dictionnaires.market.Market;
import fr.torralio.android.dictionnaires.panel.DictionaryPanel;
import fr.torralio.android.dictionnaires.report.ErrorReport;
import fr.torralio.util.Coordinates;

import java.io.File;

public class Search extends ActionBarActivity implements LookupListener {	
	/**
	 * Progress counter raised step by step through onCreate and sent with error reports so a
	 * failure can be located; the jumps to 100, 200 and so on mark sections of the setup.
	 */
	int initStep;

	private TextView resultView;	
	/**
	 * Packed x/y of the last touch on the activity, written by onTouchEvent.
	 */
	long lastTouchCode;
	/**
	 * baseTextSize is the result view's pixel size read once in onCreate; zoomFactor scales it and
	 * is persisted in onPause.
	 */
	private float baseTextSize, zoomFactor = 1.0f;

	/**
	 * Set at the end of onCreate and consumed by the first onResume, so the stored preferences are
	 * read only once per activity instance.
	 */
	private boolean needsRestore = false;
	/**
	 * Set by onCreate and onNewIntent; onResume handles the intent extras once and then clears it,
	 * so a later resume does not search again.
	 */
	private boolean needsIntentHandling = false;
	/**
	 * Query of the latest lookup that was started; it is handed to the panels with the result and
	 * kept in the instance state.
	 */
	private String lastQuery = null;
	/**
	 * Dictionary id captured in onPause and used by onResume as the default selection when neither
	 * the stored preferences nor an intent override it; -1 means none.
	 */
	private int savedDicId = -1;
	AutoCompleteTextView queryInput;	

	private NavigationAdapter navigationAdapter;

	/**
	 * True from the start of a lookup until onLookupResult, which prevents a second lookup from
	 * starting meanwhile.
	 */
	private boolean searchInProgress = false;

	DictionaryManager dictionaryManager;
	/**
	 * Word found under the selection when the context menu was built; item 42 later hands it to
	 * postDisplayText.
	 */
	private CharSequence contextMenuSelection = null;

	private DictionaryPanel dictionaryPanel = null;
	private SessionManager sessionManager = new SessionManager(this);
	private LifecycleTracker lifecycleTracker = new LifecycleTracker(this);
	private HistoryStack historyStack = new HistoryStack(this);
	private View adView;
	private ScrollView resultScroll;	

	private ImageButton searchButton;
	private InfoPanel infoPanel = null;
	private ExtrasHelper extrasHelper = null;

	/**
	 * Registered as a shared-preference listener in onCreate; onResume checks it to detect
	 * settings changed while the activity was paused.
	 */
	private final PreferenceChangeFlag prefsChangeFlag = new PreferenceChangeFlag();

	private Handler uiHandler = new SearchHandler(this);

	/**
	 * Sizes are in pixels because baseTextSize comes from getTextSize; for example, a 32 px base
	 * with zoom 1.25 gives 40 px.
	 */
	private void setZoom(float zoom){
		zoomFactor = zoom;
		resultView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * zoomFactor);
	}

	/**
	 * Moves the action bar selection and, depending on the policy, rebinds suggestions to the
	 * dictionary. An out-of-range index falls back to 0 (for example, 5 with three items becomes
	 * 0), and nothing happens when the list is empty. The old index is read first so that
	 * IF_CHANGED can compare. Errors are only logged.
	 */
	@SuppressWarnings("deprecation")
	private void selectDictionary(int dicIndex, UpdatePolicy updatePolicy){
		try {
			if (!isValidIndex(dicIndex)){
				if (!isValidIndex(0)){
					return; 
				}
				dicIndex = 0;
			}
			int oldIndex = getSupportActionBar().getSelectedNavigationIndex();
			getSupportActionBar().setSelectedNavigationItem(dicIndex);
			if (updatePolicy == UpdatePolicy.ALWAYS){
				updateCurrentDictionary();
			} else if (updatePolicy == UpdatePolicy.IF_CHANGED && oldIndex != dicIndex){
				updateCurrentDictionary();
			}
		} catch (Exception e){
			Log.w("NGHS_DICO", "setSelectedDic", e);
		}
	}

	/**
	 * The high threshold is also set around programmatic setText calls, so that filling the field
	 * does not open the suggestion dropdown.
	 */
	private final void setSuggestionThreshold(boolean enabled){
		// this does not disable the suggestions: it just sets a very high number of typed characters
		// below which nothing is suggested
		queryInput.setThreshold(enabled ? 2 : 1000);
	}

	private boolean isValidIndex(int dicIndex){
		return dicIndex >= 0 && dicIndex < navigationAdapter.getCount();
	}

	/**
	 * Reads the custom path settings and gives the manager a File, or null when the option is off
	 * or the path is empty. The method returns true only when the path differs from the previous
	 * one, which callers use to decide whether to reload.
	 */
	private boolean updateDictionaryPath(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		File oldDicPath = dictionaryManager.getCustomPath();
		File newDicPath = null;
		boolean useCustomDicPath = prefs.getBoolean("use_custom_dic_path", false);
		if (useCustomDicPath){
			String customDicPath = prefs.getString("custom_dic_path", "");
			if (!StringHelper.isEmpty(customDicPath) ){
				newDicPath = new File(customDicPath);
			}
		}
		dictionaryManager.setCustomPath(newDicPath);
		return !EqualsHelper.areEqual(newDicPath, oldDicPath);
	}

	/**
	 * Maps the navigation position to the dictionary's own id, which stays stable when the list
	 * order changes; it returns -1 when nothing valid is selected.
	 */
	private int getCurrentDicId(){
		int dicIdx = getSupportActionBar().getSelectedNavigationIndex();
		if (dicIdx >= 0 && dicIdx < dictionaryManager.getCount()){
			return dictionaryManager.get(dicIdx).getInfo().getId();
		}
		return -1;
	}

	/**
	 * Rebinds the query field to the selected dictionary. A new adapter and SuggestionProvider are
	 * built each time, and the provider serves both as the filter and as the cursor-to-string
	 * converter. The lifecycle tracker and session manager are told of the change, and the options
	 * menu is invalidated so that onPrepareOptionsMenu recomputes the reverse item.
	 */
	final void updateCurrentDictionary(){
		try {
			int pos = getSupportActionBar().getSelectedNavigationIndex();
			int nbDic = dictionaryManager.getCount();
			// With no selection, position 0 is selected with NEVER, because this method is already
			// doing the update.
			if (pos < 0){
				pos = 0;
				selectDictionary(pos, UpdatePolicy.NEVER);
			}
			if (pos >= 0 && pos < nbDic){
				Dictionary dicInfo = dictionaryManager.get(pos);
				SimpleCursorAdapter adapter = new SuggestionAdapter(this, this, Layouts.suggestionItem, new String[]{"key"}, new
						int[]{Ids.itemText});

				SuggestionProvider provider = new SuggestionProvider(dicInfo);
				adapter.setFilterQueryProvider(provider);
				adapter.setCursorToStringConverter(provider);
				queryInput.setAdapter(adapter);

				lifecycleTracker.onDictionaryChanged(); 
				sessionManager.onDictionaryChanged();
				this.supportInvalidateOptionsMenu();
				Analytics.track(this, "logic", "ch_dic", Integer.toString(dicInfo.getInfo().getId()), null);
			}
		} catch (Throwable t){
			Log.w("NGHS_DICO", "Search::updateCurrentDictionary()", t);
		}
	}

	/**
	 * Starts an asynchronous lookup of the trimmed query in the selected dictionary, passing this
	 * activity as the listener. The query goes onto the history stack first, and the result text
	 * shows the searching message while the search button stays disabled until onLookupResult. An
	 * empty query shows the empty state instead.
	 */
	final void performSearch(){
		String query = getQueryText();

		if (query.length() > 0){
			int dicIndex = getSupportActionBar().getSelectedNavigationIndex();
			if (dicIndex >= 0 && dicIndex < dictionaryManager.getCount()){
				Dictionary dicInfo = dictionaryManager.get(dicIndex);
				historyStack.push(new HistoryEntry(dicInfo.getInfo().getId(), query));

				hideKeyboard();
				resultView.setText(Strings.searching);
				resetPanels();
				resultScroll.scrollTo(0, 0);
				if (!searchInProgress){	
					if (dicIndex >= 0 && dicIndex < dictionaryManager.getCount()){
						searchInProgress = true;
						searchButton.setEnabled(false);
						Dictionary searchedDic = dictionaryManager.get(dicIndex);
						this.lastQuery = query;
						searchedDic.lookup(query, this);
						Analytics.track(this, "logic", "search_word", query, null);
					} else {
						Log.w("NGHS_DICO", "Dictionary  #" + dicIndex + " not found!");
					}
				}
			}
			// Reached for every non-empty query, even when the dictionary index is invalid.
			AdHelper.onSearch();
		} else {
			showEmptyState();
		}
	}

	private void resetPanels(){
		dictionaryPanel.reset();
		extrasHelper.reset();
	}

	private String getQueryText(){
		return queryInput.getText().toString().trim();
	}

	/**
	 * Returns the word around the result view's selection, or null if extracting it fails; a null
	 * result means no context menu items are added.
	 */
	final CharSequence getSelectedWord(){
		String selectedWord = null;
		try {
			selectedWord = StringHelper.getWordAt(resultView.getText(),	resultView.
					getSelectionStart(),
					resultView.getSelectionEnd()).toString();
		} catch (Throwable e){
			Log.w("NGHS_DICO", "wordSel", e);
		}
		return selectedWord;		
	}

	public final DictionaryManager getDictionaryManager(){
		return dictionaryManager;
	}

	/**
	 * Fills the field without popping suggestions, switches dictionary only if needed (IF_CHANGED
	 * avoids rebuilding the adapter), and then searches as if the user had typed the word.
	 */
	public final void searchWordInDictionary(int dicID, String keyword){
		setSuggestionThreshold(false);
		queryInput.setText(keyword);
		setSuggestionThreshold(true);
		selectDictionary(dictionaryManager.indexOf(dicID), UpdatePolicy.IF_CHANGED);
		performSearch();
	}

	@Override
	public final void onLookupResult(Dictionary lookedDic, CharSequence definition){
		// In both branches the panels are reset before being updated, and afterwards the button is
		// re-enabled and the dropdown dismissed so the next search can start.
		if (definition == null){
			TextHelper.setText(resultView, getString(Strings.noDefinition));
			infoPanel.clear(); 
			resetPanels();
			// no definition found
			dictionaryPanel.update(null, null);
		} else {			
			// definition found
			TextHelper.setText(resultView, definition);
			// The dictionary description and the extras text are joined by a newline and trimmed,
			// so an empty part leaves no blank line.
			infoPanel.setText((lookedDic.getInfo().getDescription() + "\n" + extrasHelper.getInfoText()).trim());
			resetPanels();
			dictionaryPanel.update(lookedDic.getInfo(), lastQuery);
		}
		extrasHelper.update(lookedDic.getInfo(), lastQuery);
		searchInProgress = false;
		searchButton.setEnabled(true);
		queryInput.dismissDropDown();
	}

	/**
	 * Callers hand text to uiHandler as message 3 rather than acting directly, so the work runs on
	 * the handler's thread.
	 */
	final void postDisplayText(CharSequence text){
		Message.obtain(uiHandler, 3, text).sendToTarget();
	}

	/**
	 * Message 2 carries the error text; onCreate posts the same message code when dictionary
	 * loading fails.
	 */
	final void postErrorMessage(String errorMessage){
		uiHandler.obtainMessage(2, errorMessage).sendToTarget();
	}

	public final void hideKeyboard(){
		KeyboardHelper.hide(this, queryInput);
		// Besides hiding the keyboard at once, message 7 is posted to the handler after 10 ms.
		uiHandler.sendMessageDelayed(Message.obtain(uiHandler, 7), 10);
	}

	final void showErrorDialog(String err){
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setMessage(err).setPositiveButton(android.R.string.ok, null);
		dlg.show();
	}

	@Override
	public final void onDataUpdated(String contribName, String dataFileName){
		extrasHelper.onDataUpdated(contribName, dataFileName);
	}

	public final void showEmptyState(){
		TextHelper.setText(resultView, getString(Strings.enterWord));	
		infoPanel.clear();
		resetPanels();
		// The EmptyEntry on the history stack lets back navigation return to the blank screen.
		historyStack.push(EmptyEntry.INSTANCE);
	}

	@Override
	public final void onDataChanged(){
		extrasHelper.onDataChanged();
	}

	/**
	 * Returns the selected part of the result text. With a caret and no range, it returns the text
	 * from the caret to the end. A range selected in either direction is ordered first: both 4..10
	 * and 10..4 give subSequence(4, 10). With no selection at all (-1, -1), the bound check fails
	 * and the whole text is returned.
	 */
	final CharSequence getSelectedText(){
		int selStart = resultView.getSelectionStart();
		int selEnd = resultView.getSelectionEnd();
		CharSequence t = resultView.getText();
		if (selStart == selEnd && selStart >= 0){
			t = t.subSequence(selStart, t.length());
		} else {
			if (selEnd >= selStart){
				int tmp = selEnd; selEnd = selStart; selStart = tmp;
			}
			if (selEnd >= 0 && selStart > selEnd){
				t = t.subSequence(selEnd, selStart);
			} 
		}
		return t;
	}
	/**
	 * Label of the selected navigation item, or "" when the index is invalid or reading it fails.
	 */
	final String getSelectedItemText(){
		String text = "";
		try {
			int position = getSupportActionBar().getSelectedNavigationIndex();
			if (isValidIndex(position)){
				text = navigationAdapter.getItem(position).toString();
			}
		} catch (Throwable t){}
		return text;
	}
	/**
	 * Shares the selected result text through a chooser, with the current query as the subject;
	 * any failure is routed to the error message path.
	 */
	final void shareSelection(){
		try{
			String text = getSelectedText().toString();
			Intent intent = new Intent(Intent.ACTION_SEND); 
			intent.setType("text/plain"); 
			intent.putExtra(Intent.EXTRA_SUBJECT, getQueryText()); 
			intent.putExtra(Intent.EXTRA_TEXT, text); 
			String title = getResources().getString(Strings.shareTitle);
			Intent chooser = Intent.createChooser(intent, title);
			startActivity(chooser); 
		} catch (Throwable t){
			postErrorMessage(t.getMessage());
		}
	}

	public final DictionaryPanel getDictionaryPanel(){
		return dictionaryPanel;
	}

	public final HistoryStack getHistoryStack() {
		return this.historyStack;
	}
	public final ScrollView getResultScroll(){
		return resultScroll;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		sessionManager.onActivityResult(requestCode, resultCode);
		// extrasHelper is checked because onCreate may have failed before creating it.
		if (extrasHelper != null){
			extrasHelper.onActivityResult(requestCode, resultCode);	
		}
	}
	
	@Override
	public void onBackPressed(){
		// Back first closes an open panel, then steps back through the search history, and leaves
		// the activity only when the history has nothing left.
		if (dictionaryPanel != null && dictionaryPanel.isOpen()){
			dictionaryPanel.close();
		} else {
			if (!historyStack.back()){
				super.onBackPressed();
			}
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    dictionaryPanel.onConfigurationChanged(newConfig);
	    AdHelper.onConfigurationChanged(adView);
	}

	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		setIntent(intent);
		needsIntentHandling = true;
	}

	// long press on back: clear the history and leave the activity
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The history is cleared first, so the back press leaves directly instead of stepping
			// through entries.
			historyStack.clear();
			super.onBackPressed();
			return true;
		}
		return super.onKeyLongPress(keyCode, event);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int id = item.getItemId();
		// Ids 42 and 43 are the items added in onCreateContextMenu.
		if (id == 42) {
			if (contextMenuSelection != null){
				postDisplayText(contextMenuSelection);
				return true;
			}
		} else if (id == 43) {
			// select word
			try {
				// feed two DOWN/UP pairs of touch events to the result view
				long touchEventTime = SystemClock.uptimeMillis();
				View view = this.resultView;

				// The event times step 20 ms apart (t, t+20, t+40, t+60) at the view origin, so
				// the view receives a quick double tap.
				MotionEvent event = MotionEvent.obtain(
						touchEventTime,
						touchEventTime,
						MotionEvent.ACTION_DOWN,
						0.0f,
						0.0f,
						0
					);
				view.onTouchEvent(event);

				touchEventTime += 20;
				view = this.resultView;
				MotionEvent event2 = MotionEvent.obtain(
						touchEventTime - 20,
						touchEventTime,
						MotionEvent.ACTION_UP,
						0.0f,
						0.0f, 
						0
					);
				view.onTouchEvent(event2);

				touchEventTime += 20;
				view = this.resultView;
				MotionEvent event3 = MotionEvent.obtain(
						touchEventTime -20,
						touchEventTime,
						MotionEvent.ACTION_DOWN,
						0.0f, 
						0.0f,
						0
					);
				view.onTouchEvent(event3);

				view = this.resultView;
				MotionEvent event4 = MotionEvent.obtain(
						touchEventTime -20,
						touchEventTime + 20,
						MotionEvent.ACTION_UP,
						0.0f,
						0.0f,
						0
					);
				view.onTouchEvent(event4);

				// recycle the events
				event.recycle();
				event2.recycle();
				event3.recycle();
				event4.recycle();
			} catch (Exception e) {
				Log.d("NGHS_DIC", "", e);
			}
		}

		// The result of super is returned even after item 43 has been handled.
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			initStep = 1;
			// AppHelper.prepare runs before super.onCreate.
			AppHelper.prepare(this);
			initStep++;
			super.onCreate(savedInstanceState);
			initStep++;
			setContentView(Layouts.search);
			initStep++;

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			Setup.init(this);

			initStep++;
			// The listener is registered before the settings are read elsewhere, so any later
			// change sets the flag.
			prefs.registerOnSharedPreferenceChangeListener(prefsChangeFlag);
			initStep++;
			searchButton = (ImageButton) this.findViewById(Ids.searchButton);
			initStep++;
			searchButton.setOnClickListener(new SearchClickListener(this));
			initStep++;
			queryInput = (AutoCompleteTextView) this.findViewById(Ids.queryInput);
			initStep++;
			setSuggestionThreshold(true);
			initStep++;
			// Adds the no-suggestions flag to turn off keyboard word suggestions; the dropdown
			// from the suggestion adapter is not affected.
			queryInput.setInputType(queryInput.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			initStep = 100;
			queryInput.setOnKeyListener(new QueryKeyListener(this));
			initStep++;
			queryInput.setOnItemClickListener(new SuggestionClickListener(this));
			initStep++;

			sessionManager.setUp();
			initStep++;
			ActionBar actionBar = this.getSupportActionBar();

			initStep++;
			actionBar.setDisplayShowTitleEnabled(false);
			initStep++;
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			initStep = 200;

			navigationAdapter = new NavigationAdapter(actionBar.getThemedContext(),
					Layouts.navigationItem,
					Ids.itemText );
			actionBar.setListNavigationCallbacks(navigationAdapter, new DictionaryNavigationListener(this));
			initStep++;

			resultScroll = (ScrollView) findViewById(Ids.resultScroll);

			initStep++;
			infoPanel = new InfoPanel(this);

			initStep = 300;

			resultView = (TextView) findViewById(Ids.resultText);
			baseTextSize = resultView.getTextSize();
			initStep++;
			initStep++;

			// The context menu on the result text is registered only below API 11 or from API 14
			// on.
			if (android.os.Build.VERSION.SDK_INT < 11 || android.os.Build.VERSION.SDK_INT >= 14){
				registerForContextMenu(resultView);
			}

			initStep++;
			if (android.os.Build.VERSION.SDK_INT >= 11){
				// new API: make the text selectable
				try {
					// setTextIsSelectable is guarded on its own so that a failure there still lets
					// the selection callback be installed.
					resultView.setTextIsSelectable(true);
				} catch (Throwable t){
				}
				resultView.setCustomSelectionActionModeCallback(new SelectionActionModeCallback(this));
			}
			resultView.setOnClickListener(new ResultClickListener(this));

			initStep = 400;
			try {
				initStep++;
				// initialize the dictionaries
				dictionaryManager = DictionaryManagers.get(this);

				initStep++;
				// read path to dictionaries in preferences
				updateDictionaryPath();
				
				initStep++;
				dictionaryManager.reload();
				
				ContribManager.getInstance().addListener(this);
				
				initStep++;
				// An empty dictionary list on a fresh start (no saved state) posts message 1 after
				// 100 ms.
				if (dictionaryManager.getCount() == 0 && savedInstanceState == null){
					uiHandler.sendMessageDelayed(Message.obtain(uiHandler, 1), 100);
				}
				initStep++;
			} catch (Throwable t){
				// A loading failure is reported with its step and shown through message 2, while
				// the rest of the setup goes on.
				ErrorReport r = new ErrorReport(this,"dicrefresh");
				r.put("ex", t);		
				r.put("lnoc", initStep);
				r.send();
				uiHandler.sendMessageDelayed(Message.obtain(uiHandler, 2, t.getMessage()), 100);
			}

			initStep++;
			findViewById(Ids.actionButton).setOnClickListener(new ActionButtonClickListener(this));

			initStep = 500;
			// Both helpers must exist before showEmptyState, because resetPanels uses them.
			dictionaryPanel = new DictionaryPanel(this);
			extrasHelper = new ExtrasHelper(this);

			initStep++;
			adView = AdHelper.create(this, Screen.SEARCH);
			initStep++;
			showEmptyState();
			initStep++;
			// put focus in query input
			queryInput.requestFocus();

			initStep++;
			initStep++;
			needsRestore = true;
			needsIntentHandling = true;
			initStep = 600;
		} catch (Throwable t){
			ErrorReport r = new ErrorReport(this,"dicinit");
			r.put("ex", t);
			r.put("ln", initStep);
			r.put("ln2", dictionaryPanel == null ? -1 : dictionaryPanel.initStep);
			r.send();	    	 
		}        	 
	}


	@Override
	public void onCreateContextMenu(android.view.ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Items are added only for the result view and only when a word could be found under the
		// selection.
		if (v==resultView) {
			contextMenuSelection = getSelectedWord();
			if (contextMenuSelection != null)
			{
				menu.add(0, 42, 0, getString(Strings.searchWord, contextMenuSelection));
				menu.add(0, 43, 0, getString(Strings.selectWord));
			}
		}		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(Menus.search, menu);
		return true;
	}

	@Override
	protected void onDestroy(){
		// The dictionaries are closed on a separate thread, so onDestroy does not wait for them.
		try {
			if (dictionaryManager != null){
				Thread t = new CloseDictionariesThread(this);
				t.start();
			}
			sessionManager.onDestroy();
			dictionaryPanel.onDestroy();
			ContribManager.getInstance().removeListener(this);
		} catch (Exception e){
			Log.w("NGHS_DICO", "Search::onDestroy()", e);
		}
		// These calls sit outside the try block, so they run even when the cleanup above throws.
		AdHelper.destroy(adView);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The dictionary panel gets the first chance to consume the item.
		if (dictionaryPanel.onOptionsItemSelected(item)){
			return true;
		}
		Intent intent;

		int id = item.getItemId();
		if (id == Ids.menuDictionaries) {
			AppHelper.showDictionaries(this, dictionaryManager);
			return true;
		} else if (id == Ids.menuShare) {
			shareSelection();
			return true;
		} else if (id == Ids.menuQuit) {
			lifecycleTracker.onQuit();
			Search.this.finish();
			return true;
		} else if (id == Ids.menuSettings) {
			intent = new Intent(this, Settings.class);
			startActivity(intent);
			return true;
		} else if (id == Ids.menuSession) {
			sessionManager.onMenuAction();
			return true;
		} else if (id == Ids.menuZoom75) {
			setZoom(0.75f);
			return true;
		} else if (id == Ids.menuZoom100) {
			setZoom(1.0f);
			return true;
		} else if (id == Ids.menuZoom125) {
			setZoom(1.25f);
			return true;
		} else if (id == Ids.menuZoom150) {
			setZoom(1.5f);
			return true;
		} else if (id == Ids.menuZoom200) {
			setZoom(2.0f);
			return true;
		} else if (id == Ids.menuZoom250) {
			setZoom(2.5f);
			return true;
		} else if (id == Ids.menuMarket) {
			intent = new Intent(this, Market.class);
			startActivity(intent);
			return true;
		} else if (id == Ids.menuReverse) {
			// Switches to the reverse dictionary of the current one when the manager has one;
			// otherwise the item does nothing but is still consumed.
			int position = getSupportActionBar().getSelectedNavigationIndex();
			if (position >= 0 && position < dictionaryManager.getCount()){
				Dictionary dicInfo = dictionaryManager.getReverse(dictionaryManager.get(position));
				if (dicInfo != null){
					int dicID = dicInfo.getInfo().getId();
					selectDictionary(dictionaryManager.indexOf(dicID), UpdatePolicy.IF_CHANGED);
					Analytics.track(this, "logic", "rv_dic", Integer.toString(dicID), null);
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause(){
		// Clearing the flag here means only changes made while paused, such as in Settings,
		// trigger the restart in onResume.
		prefsChangeFlag.clear();
		savedDicId = getCurrentDicId();
		SharedPreferences lastParams = getSharedPreferences("SEARCH_PARAM", MODE_PRIVATE);
		SharedPreferences.Editor ed = lastParams.edit();
		ed.putInt("currentDicID", getCurrentDicId());
		ed.putFloat("zoom", zoomFactor);
		sessionManager.save(ed);
		// commit writes synchronously, so the values are stored before the activity can be killed.
		ed.commit();
		sessionManager.onPause();
		AdHelper.pause(adView);
		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		try {

			super.onPostCreate(savedInstanceState);
			dictionaryPanel.onPostCreate();
		} catch (Throwable t){

			ErrorReport r = new ErrorReport(this,"dicpc");
			r.put("ex", t);
			r.put("ln", initStep);
			r.put("ln2", dictionaryPanel == null ? -1 : dictionaryPanel.initStep);
			r.send();	    	 
		}    	

	}

	// called before the options menu is shown
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi = menu.findItem(Ids.menuReverse);
		int position = getSupportActionBar().getSelectedNavigationIndex();
		// The reverse item is shown only when a valid dictionary is selected and the manager has a
		// reverse for it.
		mi.setVisible(position >= 0 && position < dictionaryManager.getCount() && 
				dictionaryManager.getReverse(dictionaryManager.get(position)) != null);
		return true;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		try {
			// Keys mirror onSaveInstanceState; the dictionary is looked up by id, so a missing id
			// (-1) makes selectDictionary fall back to index 0.
			int dicID = savedInstanceState.getInt("currentDicID", -1);
			selectDictionary(dictionaryManager.indexOf(dicID), UpdatePolicy.IF_CHANGED);

			lastQuery = savedInstanceState.getString("lastQuery");
			queryInput.setText(StringHelper.nullToEmpty(savedInstanceState.getString("currentQuery")));
			dictionaryPanel.restoreState(dicID, lastQuery, savedInstanceState);
			extrasHelper.restoreState(dicID, lastQuery, savedInstanceState);
		} catch (Exception e){
			Log.w("NGHS_DICO", "Search::onRestoreInstanceState()", e);
		}
	}

	// update the dictionaries
	@Override
	protected void onResume() {
		super.onResume();
		AdHelper.resume(adView);

		int defaultDicId = -1;

		if (dictionaryManager == null){
			dictionaryManager = DictionaryManagers.get(this);
		}

		if (updateDictionaryPath() || dictionaryManager.getCount() == 0){
			dictionaryManager.reload();
		}

		navigationAdapter.removeAllItems();
		for (int i = 0; i < dictionaryManager.getCount(); i++){
			navigationAdapter.addItem(dictionaryManager.get(i).getName());
		}
		defaultDicId = dictionaryManager.indexOf(savedDicId);
		if (needsRestore){
			needsRestore = false;
			SharedPreferences prefs = getSharedPreferences("SEARCH_PARAM", MODE_PRIVATE);
			sessionManager.load(prefs);
			setZoom(prefs.getFloat("zoom", zoomFactor));
			defaultDicId = dictionaryManager.indexOf(prefs.getInt("currentDicID", -1));
			sessionManager.restore();
		}
		if (needsIntentHandling){
			Intent intent = getIntent();
			int dicID = intent.getIntExtra("dicID", -1);
			String kw = null;

			int dicPId = dicID >= 0 ? dictionaryManager.indexOf(dicID) : -1;
			// The keyword is taken from "keyword", then "EXTRA_QUERY", then Intent.EXTRA_TEXT,
			// whichever is first non-empty.
			kw = intent.getStringExtra("keyword");
			if (StringHelper.isEmpty(kw)){
				kw = intent.getStringExtra("EXTRA_QUERY");
			}
			if (StringHelper.isEmpty(kw)){
				kw = intent.getStringExtra(Intent.EXTRA_TEXT);
			}
			// search
			if (!StringHelper.isEmpty(kw) && dictionaryManager.getCount() > 0){
				// An intent search starts a fresh history, and the keyword is posted as message 5
				// after 200 ms.
				historyStack.clear();
				uiHandler.sendMessageDelayed(Message.obtain(uiHandler, 5, kw), 200);
			}
			if (isValidIndex(dicPId)){
				defaultDicId = dicPId;
			}
			needsIntentHandling = false;
		}
		lifecycleTracker.onResume(); 

		try {
			// Change the font (according to the preferences)
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			boolean customFont = prefs.getBoolean("use_alt_font", false);
			Typeface currentFace = queryInput.getTypeface();
			// The info panel's typeface serves as the default face, and the alternate font
			// replaces it when enabled; faces are compared by reference.
			Typeface newFace = infoPanel.getTypeface();
			if (customFont){
				newFace = Fonts.get(this).getAlternateTypeface();
			}
			if (newFace != currentFace){
				// font changes
				queryInput.setTypeface(newFace);
				resultView.setTypeface(newFace);
				Log.w("NGHS_DICO", "Font changed");
			}
			dictionaryPanel.onResume();
		} catch (Throwable t){
			Log.w("NGHS_DICO", "or", t);
		}


		selectDictionary(defaultDicId, UpdatePolicy.ALWAYS);
		if (prefsChangeFlag.isSet()){
			prefsChangeFlag.clear();

			// force the application to fully restart now
			uiHandler.sendEmptyMessage(6);
		}
	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		// The dictionary is saved by id, with both the last searched query and the current field
		// text, plus each panel's own state.
		savedInstanceState.putInt("currentDicID", getCurrentDicId());
		savedInstanceState.putString("lastQuery", lastQuery);
		savedInstanceState.putString("currentQuery", getQueryText());
		dictionaryPanel.saveState(savedInstanceState);
		extrasHelper.saveState(savedInstanceState);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		// remember where the screen was last touched
		lastTouchCode = Coordinates.pack(event.getX(), event.getY());
		return super.onTouchEvent(event);
	}




}
