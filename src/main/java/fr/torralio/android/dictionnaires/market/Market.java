/*
 * Shows the dictionary catalog fetched from the server and lets the user browse it by group tags
 * or search, then install, update, remove, inspect or rate entries. User actions end up as Handler
 * messages (codes 0 to 5) that MarketHandler runs on the activity's thread, calling the
 * DictionaryServer instance. The server answers through the listener callbacks: onListLoaded fills
 * the shared catalog, and onCancelHandle, onProgress, onStarted, onFinished and onError drive a
 * single progress dialog and the cancellable download task. The slot store's threshold is
 * recomputed from the catalog's enabled count whenever the list loads or an entry is removed or
 * finished.
 */
package fr.torralio.android.dictionnaires.market;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import fr.torralio.android.dictionnaires.AdManager;
import fr.torralio.android.dictionnaires.AppUtils;
import fr.torralio.android.dictionnaires.Analytics;
import fr.torralio.android.dictionnaires.ProgressDialog;
import fr.torralio.android.dictionnaires.bookmarks.DicoGroup;
import fr.torralio.android.dictionnaires.bookmarks.DicoList;
import fr.torralio.android.dictionnaires.bookmarks.DictionaryInfo;
import fr.torralio.android.dictionnaires.bookmarks.DictionaryServer;
import fr.torralio.android.dictionnaires.bookmarks.LocalSettings;
import fr.torralio.android.dictionnaires.bookmarks.ServerFactory;
import fr.torralio.android.dictionnaires.contribs.ContribSyncHolder;
import fr.torralio.android.dictionnaires.res.R;
import fr.torralio.android.util.FastRandom;
import fr.torralio.android.util.StringUtils;
import fr.torralio.android.view.FlowLayout;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Every view, search box, adapter, ad and server callback is delivered to this one object, so its
 * fields are the only shared state between them.
 */
public class Market extends android.support.v7.app.AppCompatActivity implements SearchView.OnQueryTextListener, View.OnClickListener, View.OnFocusChangeListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AdManager.AdSyncFallback, DictionaryServer.DownloadListener, DictionaryServer.ListCallback, MarketAdapter.EntryActionListener
{
	/**
	 * Created in onCancelHandle and dismissed and cleared in onFinished; onStarted and onProgress
	 * expect it to be non-null.
	 */
	private ProgressDialog progressDialog = null;
	private View homeView;
	private ListView listView;
	private MarketAdapter adapter;
	/**
	 * Set by onCancelHandle and cleared by onFinished or cancelDownload; null means nothing is
	 * left to cancel.
	 */
	private DictionaryServer.Cancellable downloadTask = null;
	private TextView installedTitle, installedDetails, updatedDetails;
	private View installedCard, updatedCard, newSlotCard, buyProCard;

	/**
	 * Stays null until the first onListLoaded; the home cards, search and showResults do nothing
	 * while it is null.
	 */
	private DicoList catalog = null;
	/**
	 * One group reused by every search; filterByName refills it, so earlier results are
	 * overwritten.
	 */
	private final DicoGroup searchResults = new DicoGroup(8);

	private MenuItem searchItem;
	private DictionaryServer installer;
	/**
	 * Incremented for each download or update request; onStop schedules a contribution sync only
	 * when it is above zero.
	 */
	private int downloadCount = 0;
	private UsageCounter store;
	private final Handler handler = new MarketHandler(this);
	private TextView loadingText;
	private MarketItemClickListener drawerToggle;
	/**
	 * Dictionary id taken from the launch intent, or -1 when there is none to open.
	 */
	private int pendingDicId = -1;
	/**
	 * Interstitial shown whenever the download progress dialog is dismissed.
	 */
	private AdManager.AdInstance progressAd = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The theme is applied before super.onCreate and setContentView, so the layout inflates
		// with it.
		AppUtils.applyTheme(this);
		super.onCreate(savedInstanceState);
		LocalSettings.init(this);
		setContentView(R.layout.dl_list_with_drawer);
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.avail_dic);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		store = BalanceStore.getInstance(this);
		installer = ServerFactory.create(this);
		loadingText = (TextView)findViewById(R.id.load);
		installedTitle = (TextView)findViewById(R.id.installed_title);
		installedDetails = (TextView)findViewById(R.id.installed_details);
		updatedDetails = (TextView)findViewById(R.id.updated_details);
		installedCard = findViewById(R.id.installed);
		updatedCard = findViewById(R.id.updated);
		newSlotCard = findViewById(R.id.new_slot);
		buyProCard = findViewById(R.id.buy_pro);
		installedCard.setOnClickListener(this); updatedCard.setOnClickListener(this); newSlotCard.setOnClickListener(this);
		buyProCard.setOnClickListener(this);
		// Both catalog cards stay hidden until refreshCards runs with a loaded catalog.
		installedCard.setVisibility(View.GONE);
		updatedCard.setVisibility(View.GONE);

		// The buy-pro card needs an ad provider, and the new-slot card is pointless when the store
		// is unlimited.
		if (AdManager.getProvider() == null)
			buyProCard.setVisibility(View.GONE);
		if (BalanceStore.getInstance(this).isUnlimited())
			newSlotCard.setVisibility(View.GONE);

		TextView hint = (TextView)findViewById(R.id.hint);
		hint.setText(Html.fromHtml(getString(R.string.cat_hint)));
		homeView = findViewById(R.id.home_view);
		listView = (ListView)findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		adapter = new MarketAdapter(this, this, this);

		listView.setAdapter(adapter);

		drawerToggle = new MarketItemClickListener(this);
		Intent i = getIntent();
		// The extra "dicid" defaults to -1, which onListLoaded treats as no request.
		pendingDicId = i == null ? -1 : i.getIntExtra("dicid", -1);
		// The catalog fetch runs as message 0 about 50 ms later, once onCreate has returned, not
		// inside it.
		handler.sendEmptyMessageDelayed(0, 50);
		progressAd = AdManager.createInterstitial(this, AdManager.AdPlacement.PROGRESS, null);
	}

	@Override
	public void onBackPressed()
	{
		// Back steps out one level at a time: collapse the search view, then close the drawer,
		// then return from a result list to home, and only then leave the activity.
		if (searchItem != null && MenuItemCompat.isActionViewExpanded(searchItem))
			MenuItemCompat.collapseActionView(searchItem);
		else if (drawerToggle != null && drawerToggle.isDrawerOpen())
			drawerToggle.closeDrawer();
		else if (!isHomeVisible())
			showHome();
		else
			super.onBackPressed();
	}

	@Override
	public void onStop()
	{
		// Only a session that requested at least one download or update triggers the sync.
		if (downloadCount > 0)
			ContribSyncHolder.getInstance()
				.scheduleSync(this, true);
		super.onStop();
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		// Both catalog cards ignore clicks until the catalog has loaded; each shows a group
		// labelled for that card.
		if (id == R.id.installed && catalog != null)
		{
			DicoGroup g = catalog.getEnabled();
			g.setLabel(getString(R.string.installed_mnu));
			showResults(g);
		}
		else if (id == R.id.updated && catalog != null)
		{
			DicoGroup g = catalog.getObsolete();
			g.setLabel(getString(R.string.update_mnu));
			showResults(g);
		}
		else if (id == R.id.new_slot)
			openAddSlot(false);
		else if (id == R.id.buy_pro)
		{
			Analytics.trackEvent(this, "market", "buy_pro", "", null);
			AppUtils.openMarketPage(this, "fr.torralio.android.paid.dictionnaires");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// An entry with an update goes to install, which starts the update; an installed or
		// updated entry is handed to the adapter; anything else goes to install, which checks free
		// slots first.
		DictionaryInfo e = adapter.getEntry(position);
		if (e.isUpdateAvailable())
			install(e);
		else if (e.isUpdated() || e.isInstalled())
			adapter.clickItemAt(listView, position);
		else
			install(e);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Long click always goes to the adapter, and returning true consumes the event.
		adapter.clickItemAt(listView, position);
		return true;
	}

	/**
	 * Notes 1 to 5 pick matching theme attributes; any other value, 0 included, falls back to
	 * note3. The attribute is resolved through the current theme.
	 */
	public final int getNoteDrawable(int val)
	{
		int id = R.attr.note3;
		switch(val)
		{
			case 1: id = R.attr.note1; break;
			case 2: id = R.attr.note2; break;
			case 3: id = R.attr.note3; break;
			case 4: id = R.attr.note4; break;
			case 5: id = R.attr.note5; break;
		}
		return AppUtils.resolveThemeAttr(this, id);
	}

	@Override
	public void onEntryAction(int id, final DictionaryInfo e)
	{
		// Install and update both route to install, which itself decides between download, update
		// and removal from the entry's state.
		if (id == R.id.remove)
			removeDictionary(e);
		else if (id == R.id.install)
			install(e);
		else if (id == R.id.update)
			install(e);
		else if (id == R.id.vote)
			showVoteDialog(e);
		else if (id == R.id.details)
			showDetails(e);
	}

	private void openAddSlot(boolean nfs)
	{
		// nfs is true when opened because no free slot is left, logged as "no_free" rather than
		// "click".
		Analytics.trackEvent(this, "market", "add_slot", nfs ? "no_free" : "click", null);
		Intent i = new Intent(this, AddSlotActivity.class);
		i.putExtra("nfs", nfs);
		startActivity(i);
	}

	private void showDetails(DictionaryInfo e)
	{
		// Entries flagged as updated get no details dialog.
		if (!e.isUpdated())
		{
			Locale loc = Locale.getDefault();
			// The installed column reads "yes" plus the extra info, or "no"; the note is cast to
			// int, so any fraction is dropped from "n / 5".
			String info = String.format(getString(R.string.dic_info),
										e.getName(),
										e.getCopyright(),
										e.getSizeString(),
										e.getEntryCount(),
										(e.isInstalled()
											? getString(R.string.yes).toLowerCase(loc) + " " + e.getExtraInfo()
											: getString(R.string.no).toLowerCase(loc)),
											(int)e.getNote() +" / 5");
			new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.dic_details)
				.setIcon(MarketBadgeDrawer.getIconRenderer().createEntryDrawable(this, e, true))
				.setMessage(info)
				.setNegativeButton(R.string.close, null)
				.show();
		}
	}

	private void install(DictionaryInfo e)
	{
		// An installed entry with no update is removed, so this acts as a toggle. A new entry
		// needs at least one remaining slot, else the add-slot screen opens; an updated entry
		// falls through with no action.
		if (e.isUpdateAvailable())
			downloadDictionary(e);
		else if (e.isInstalled())
			removeDictionary(e);
		else if (!e.isUpdated())
		{
			if (store.getRemaining() > 0)
				confirmDownload(e);
			else
				openAddSlot(true);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// The drawer toggle needs configuration changes and post-create state forwarded to stay in
		// sync with the drawer.
		drawerToggle.onConfigChanged(newConfig);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		drawerToggle.onPostCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.market_mnu, menu);
		// Kept so onBackPressed and onQueryTextSubmit can collapse the search view later.
		searchItem = menu.findItem(R.id.search);
		SearchView sv = (SearchView)MenuItemCompat.getActionView(searchItem);
		sv.setOnQueryTextListener(this);
		sv.setOnQueryTextFocusChangeListener(this);
		return(true);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		// Gaining focus closes the drawer and runs a search with an empty query, switching the
		// screen to a result list.
		if (hasFocus)
		{
			drawerToggle.closeDrawer();
			search("");
		}
	}

	@Override
	public boolean onQueryTextChange(String newText)
	{
		// Empty text is ignored, so clearing the box leaves the last results shown.
		if (!StringUtils.isEmpty(newText))
			search(newText);
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query)
	{
		// Submitting only collapses the view; a non-empty query keeps the results
		// onQueryTextChange already showed, an empty one returns home.
		MenuItemCompat.collapseActionView(searchItem);
		if (StringUtils.isEmpty(query))
			showHome();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The drawer toggle gets the first chance at the item; the home arrow closes the activity.
		if (!drawerToggle.onMenuItemSelected(item))
		{
			if (item.getItemId() == android.R.id.home)
				finish();
			else
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onDestroy()
	{
		// A running download is cancelled so it does not outlive the activity.
		cancelDownload();
		super.onDestroy();
	}

	private void showVoteDialog(final DictionaryInfo info)
	{
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		lp.bottomMargin = 20;
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final RatingBar ratingBar = new RatingBar(this);
		ratingBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ratingBar.setNumStars(3);
		ratingBar.setStepSize(0.5f);
		// Three stars in half steps give ratings 0 to 3; the start value maps the note back, so
		// note 5 shows 3.0 stars and note 1 shows 1.0.
		ratingBar.setRating(info.getNote() / 2.0f + 0.5f);
		layout.addView(ratingBar);
		new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.vote)
			.setView(layout)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Three half-step stars map onto a note from 1 to 5
					final byte r = (byte)FastRandom.clampInt((int)(ratingBar.getRating() * 2 - 1), 1, 5);
					queueAction(info, r);
					Toast.makeText(Market.this, R.string.thanks, Toast.LENGTH_SHORT)
						.show();
				}
			})
			.show();
	}

	private void queueAction(DictionaryInfo e, int arg1)
	{
		// The note travels in arg1 of message 3, and the handler sends the vote.
		Message message = Message.obtain(this.handler, 3, e);
		message.arg1 = arg1;
		message.sendToTarget();
	}

	private void confirmDownload(final DictionaryInfo info)
	{
		// The warning dialog appears only when the entry has warning ids and the preference
		// "disable_warn_" plus those ids is not set.
		final SharedPreferences pref = getSharedPreferences("DL_PARAM", MODE_PRIVATE);
		if (info.getWarningIds() != null && !pref.getBoolean("disable_warn_" + info.getWarningIds(), false))
		{
			final String key = "disable_warn_" + info.getWarningIds();
			View view = getLayoutInflater().inflate(R.layout.warn_dlg, null);
			final CheckBox checkBox = (CheckBox)view.findViewById(R.id.chk);
			final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this).create();
			// The preference is written as soon as the box changes, so checking it and then
			// cancelling still hides the warning next time.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					SharedPreferences.Editor pe = pref.edit();
					pe.putBoolean(key, isChecked);
					pe.apply();
				}
			});
			checkBox.setChecked(false);
			((TextView)view.findViewById(R.id.txt)).setText(info.getWarnings());
			view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
					// Only the OK button continues to the download; cancel just closes the dialog.
					downloadDictionary(info);
				}
			});
			view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});
			dialog.setView(view);
			dialog.show();
		}
		else
			downloadDictionary(info);
	}

	private void downloadDictionary(DictionaryInfo e)
	{
		// Updates go as message 4 (remove then download) and fresh installs as message 1.
		if (e.isUpdateAvailable())
			Message.obtain(this.handler, 4, e).sendToTarget();
		else
			Message.obtain(this.handler, 1, e).sendToTarget();
	}

	private void removeDictionary(DictionaryInfo e)
	{
		Message.obtain(this.handler, 2, e).sendToTarget();
	}

	@Override
	public void onListLoaded(DicoList list, boolean fromCache)
	{
		try
		{
			// A list with entries but no groups gets one "all" group, so the tag area and drawer
			// still show something.
			if (list.groupCount() == 0 && list.getEntries().size() > 0)
				list.addGroup(new DicoGroup(getString(R.string.all), list.getEntries()));
			catalog = list;
			// The slot threshold follows the number of enabled dictionaries in the new list.
			store.setThreshold(this, catalog.countEnabled());
			loadingText.setVisibility(View.GONE);
			adapter.resetItems();
			drawerToggle.showCatalog(list);
			// With nothing installed yet, the drawer opens to show the catalog.
			if (!catalog.hasEnabled())
				drawerToggle.openDrawer();
			buildTags();
			refreshCards();
			showHome();
			// A dictionary id passed in the launch intent is resolved once the list is known. It
			// is reset before downloading so a later list delivery cannot start it again. Already
			// installed entries are skipped; the others go through install, so the slot limit holds.
			if (pendingDicId != -1)
			{
				final DictionaryInfo e = list.findEntryById(pendingDicId);
				pendingDicId = -1;
				if (e != null && !e.isInstalled())
					install(e);
			}
		}
		catch(Exception ex)
		{
			// A failure is only logged, leaving the screen as far as it got.
			Log.d("DICO_NGHS", "Downloader::onListChanged()", ex);
		}
	}

	void search(String query)
	{
		if (catalog != null)
		{
			// The result label is the search_result string formatted with the query itself.
			catalog.filterByName(searchResults, query);
			searchResults.setLabel(String.format(getString(R.string.search_result), query));
			showResults(searchResults);
		}
	}

	void showResults(DicoGroup results)
	{
		if (catalog != null)
		{
			// Results replace the home view and the title becomes the group's label; nothing
			// changes before the catalog has loaded.
			homeView.setVisibility(View.GONE);
			adapter.setItems(results);
			getSupportActionBar().setTitle(results.getLabel());
			hideLoading();
			listView.smoothScrollToPosition(0);
		}
	}

	void showHome()
	{
		homeView.setVisibility(View.VISIBLE);
		getSupportActionBar().setTitle(R.string.avail_dic);
		hideLoading();
		// Going home resets the adapter's items and refreshes the card texts.
		adapter.resetItems();
		refreshCards();
	}

	boolean isHomeVisible()
	{
		return (homeView.getVisibility() == View.VISIBLE);
	}

	void refreshCards()
	{
		// The installed card shows the threshold, and its details are empty when unlimited, else
		// the remaining slot count.
		installedTitle.setText(getString(R.string.card_installed_title, store.getThreshold()));
		installedDetails.setText(store.isUnlimited() ? "" : getString(R.string.card_installed_details, store.getRemaining()));
		if (catalog != null)
		{
			updatedDetails.setText(getString(R.string.card_updated_details, catalog.countObsolete()));
			updatedCard.setVisibility(View.VISIBLE);
			installedCard.setVisibility(View.VISIBLE);
			// Message 5 follows 100 ms later, giving layout time to run before balanceTextViews
			// reads line counts.
			handler.sendEmptyMessageDelayed(5, 100);
		}
	}

	// Pads the shorter of the two card texts so both cards get the same height
	void balanceTextViews()
	{
		// For example, 1 updated line against 2 installed lines adds a newline to the updated
		// text. trim drops any newline added before, so repeated calls add at most one.
		int updatedLines = updatedDetails.getLineCount(), installedLines = installedDetails.getLineCount();
		if (updatedLines - installedLines < 0)
			updatedDetails.setText(updatedDetails.getText().toString().trim() + "\n");
		else if (updatedLines - installedLines > 0)
			installedDetails.setText(installedDetails.getText().toString().trim() + "\n");
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Balances are resynced on every resume, and onSyncNoAds refreshes the cards when that
		// finishes.
		drawerToggle.refresh();
		AdManager.syncBalances(this, this);
	}

	@Override
	public void onSyncNoAds()
	{
		refreshCards();
	}

	void buildTags()
	{
		LayoutInflater inf = getLayoutInflater();
		FlowLayout holder = (FlowLayout)findViewById(R.id.tags);
		holder.removeAllViews();
		// Five density-independent pixels converted to pixels, e.g. 10 px at density 2.0.
		int pad = (int)(getResources().getDisplayMetrics().density * 5.0f);
		int n = catalog.groupCount();
		for(int i = 0; i < n; i++)
		{
			// Each catalog group gets a tag with its label and icon; tapping it shows that group's
			// entries.
			final DicoGroup group = catalog.getGroup(i);
			TextView tx = (TextView)inf
							.inflate(R.layout.tag_view, holder, false)
							.findViewById(R.id.text1);
			tx.setText(group.getLabel());
			tx.setCompoundDrawablesWithIntrinsicBounds(MarketBadgeDrawer.getIconRenderer().createDictionaryDrawable(this, group), null, null, null);
			tx.setCompoundDrawablePadding(pad);
			tx.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showResults(group);
				}
			});
			holder.addView(tx);
		}
	}

	@Override
	public void onError(String msg)
	{
		// Any download UI is closed first; an empty message leaves the loading text untouched.
		onFinished();
		try
		{
			if (!"".equals(msg))
			{
				loadingText.setVisibility(View.VISIBLE);
				// The message is built as HTML: the error prefix, the server text, then a large
				// bold connection hint.
				loadingText.setText(Html.fromHtml(getString(R.string.error_inp) + msg + "<br><br><b><big>" + getString(R.string.error_chk_conn) + "</big></b><br>"));
			}
		}
		catch(Exception ex)
		{
			Log.d("DICO_NGHS", "Downloader::onServerError()", ex);
		}
	}

	private void hideLoading()
	{
		loadingText.setVisibility(View.GONE);
	}

	@Override
	public void onStarted()
	{
		try
		{
			// Switches the existing download dialog to the indeterminate installing phase. It
			// expects onCancelHandle(task) to have created the dialog, and any failure is only
			// logged.
			progressDialog.setMessage(getString(R.string.inslg));
			progressDialog.setProgress(-1, -1);
			Toast.makeText(this, R.string.installed_toast, Toast.LENGTH_SHORT)
				.show();
		}
		catch(Exception ex)
		{
			Log.d("DICO_NGHS", "Downloader::onDownloadFinished()", ex);
		}
	}

	@Override
	public void onFinished()
	{
		// Clearing the task first means a later cancelDownload does nothing; the adapter reloads
		// only if a dialog was shown, and its dismissal triggers the ad.
		downloadTask = null;
		if (progressDialog != null)
		{
			try
			{
				progressDialog.dismiss();
				progressDialog = null;
				reloadAdapter();
			}
			catch(Exception ex)
			{
				Log.d("DICO_NGHS", "Downloader::onInstallationFinished()", ex);
			}
		}
	}

	void reloadAdapter()
	{
		// Reads catalog directly, so it expects the list to be loaded; the threshold is recomputed
		// before the list redraws.
		store.setThreshold(this, catalog.countEnabled());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onProgress(int downloaded, int total)
	{
		try
		{
			// Byte counts are shifted right by 10, giving KiB, e.g. 1,572,864 bytes becomes 1536;
			// -1 in either makes the bar indeterminate.
			if (total != -1 && downloaded != -1)
				progressDialog.setProgress(downloaded >> 10, ((total >> 10)));
			else
				progressDialog.setProgress(-1, -1);
		}
		catch(Exception ex)
		{
			Log.d("DICO_NGHS", "Downloader::onDownloadProgress()", ex);
		}
	}

	@Override
	public void onCancelHandle(DictionaryServer.Cancellable task)
	{
		try
		{
			// The task is stored first so cancelling the dialog can reach it; any earlier dialog
			// is replaced.
			downloadTask = task;
			if (progressDialog != null)
				progressDialog.dismiss();
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.dl));
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					Log.d("NGHS_DICO", "Downloader::onDownloadStarted()::onCancel()");
					// Cancelling also dismisses the dialog, so the dismiss listener shows the
					// interstitial in this case too.
					cancelDownload();
					Toast.makeText(Market.this, R.string.warm_canceled, Toast.LENGTH_LONG)
						.show();
				}
			});
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					AdManager.showInstance(progressAd);
				}
			});
			progressDialog.show();
		}
		catch(Exception ex)
		{
			Log.d("DICO_NGHS", "Downloader::onDownloadStarted()", ex);
		}
	}

	private void cancelDownload()
	{
		try
		{
			// Errors from cancel are swallowed, and the task is dropped either way.
			if (downloadTask != null)
			{
				downloadTask.cancel();
				downloadTask = null;
			}
		}
		catch(Exception ex) { };
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The drawer toggle sees every activity result before the superclass.
		if (drawerToggle != null)
			drawerToggle.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Message codes: 0 load list, 1 download, 2 remove, 3 vote, 4 update, 5 balance cards
	private static class MarketHandler extends Handler
	{
		/**
		 * A weak reference, so queued messages do not hold the activity; messages for a collected
		 * activity are dropped.
		 */
		final WeakReference<Market> marketRef;

		public MarketHandler(Market activity)
		{
			marketRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(final Message msg)
		{
			try
			{
				Market activity = marketRef.get();
				if (activity != null)
				{
					switch(msg.what)
					{
						case 0:

							activity.installer.fetchList(activity, false);
							break;
						case 1:
							activity.hideLoading();
							activity.installer.startDownload((DictionaryInfo)msg.obj, activity);
							// Counted when the download is requested, not when it completes.
							activity.downloadCount++;
							Analytics.trackEvent(activity, "logic", "dl_dic", "" + ((DictionaryInfo)msg.obj).getId(), null);
							break;
						case 2:
							activity.hideLoading();
						{
							activity.installer.remove((DictionaryInfo)msg.obj);
							Analytics.trackEvent(activity, "logic", "rm_dic", "" + ((DictionaryInfo)msg.obj).getId(), null);
							// Obsolete entries no longer installed leave the catalog before the adapter is reloaded,
							// which also recomputes the slot threshold from the enabled count.
							activity.catalog.pruneEntries();
							activity.reloadAdapter();
							break;
						}
						case 3:
						{
							activity.installer.sendVote((DictionaryInfo)msg.obj, msg.arg1);
							Analytics.trackEvent(activity, "logic", "rt_dic", "" + ((DictionaryInfo)msg.obj).getId(), (long)msg.arg1);
							break;
						}
						case 4:
						{
							activity.hideLoading();
							DictionaryInfo e = (DictionaryInfo)msg.obj;
							// An update removes the installed copy before starting the new
							// download.
							activity.installer.remove(e);
							activity.installer.startDownload(e, activity);
							activity.downloadCount++;
							Analytics.trackEvent(activity, "logic", "ud_dic", "" + ((DictionaryInfo)msg.obj).getId(), null);
							break;
						}
						case 5:
						{
							// Last case, so no break is needed.
							activity.balanceTextViews();
						}
					}
					// Runs only while the activity is still alive.
					super.handleMessage(msg);
				}
			}
			catch(Throwable ex)
			{
				// Any Throwable from an action is logged and swallowed, so the handler keeps
				// running for later messages.
				Log.d("NGHS_DICO", "", ex);
			}
		}
	}

}
