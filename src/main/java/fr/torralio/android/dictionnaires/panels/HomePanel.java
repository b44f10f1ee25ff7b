/*
 * Extends the navigation drawer to run the home screen. It turns drawer taps into actions, shows
 * bookmark, history or contribution lists in place of the definition view, keeps the star button
 * in step with the bookmark store for the shown entry, and records history. showEntry sets the
 * current entry and query that onClick, saveState and restoreState then rely on. The list and the
 * definition view take turns being visible, and shareList picks what to send by which one is
 * showing.
 */
package fr.torralio.android.dictionnaires.panels;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fr.torralio.android.dictionnaires.Analytics;
import fr.torralio.android.dictionnaires.SearchActivity;
import fr.torralio.android.dictionnaires.bookmarks.BookmarkManager;
import fr.torralio.android.dictionnaires.bookmarks.DictionaryDatabase;
import fr.torralio.android.dictionnaires.bookmarks.DictionaryInfo;
import fr.torralio.android.dictionnaires.common.R;
import fr.torralio.android.util.HtmlUtils;

public class HomePanel extends NavDrawer {
	private DictionaryInfo entry = null;
	private String query = null;
	private boolean bookmarked = false;
	private boolean historyEnabled = true;
	/**
	 * One-shot flag set by skipNextHistory so that the next entry shown is not written to history.
	 */
	private boolean skipHistory = false;

	/**
	 * Package-visible so BookmarkAdapter can query the same store.
	 */
	final BookmarkManager bookmarkStore;
	private final View listContainer;
	private final TextView titleView;
	private final ListView listView;
	private final ImageButton bookmarkButton;
	private final View defaultView;

	public HomePanel(final SearchActivity host) {
		super(host);
		this.bookmarkStore = new BookmarkManager(host);

		this.listContainer = this.activity.findViewById(R.id.bm_lst_view);
		this.titleView = (TextView) this.activity.findViewById(R.id.bm_lst_title);
		this.listView = (ListView) this.activity.findViewById(R.id.bm_lst);
		this.bookmarkButton = (ImageButton) this.activity.findViewById(R.id.bm_btn);
		this.defaultView = this.activity.findViewById(R.id.def_view);

		this.bookmarkButton.setOnClickListener(this);
		this.listView.setOnItemClickListener(this);
		// Runs the override below once the views are found; it reads the history preference and
		// installs the drawer menu adapter, which asks isHistoryEnabled.
		refreshHeader();
	}

	@Override protected void onDrawerClosed() {
		super.onDrawerClosed();
		getHost().refreshKeyboard();
	}

	/**
	 * Hides the list and the star, brings the definition view back, and detaches the adapter from
	 * the list.
	 */
	public void clearList() {
		this.listContainer.setVisibility(View.GONE);
		this.listView.setAdapter(null);
		this.defaultView.setVisibility(View.VISIBLE);
		this.bookmarkButton.setVisibility(View.GONE);
	}

	public void showList(final int titleId, final RowCursorAdapter adapter) {
		this.defaultView.setVisibility(View.GONE);
		this.bookmarkButton.setVisibility(View.GONE);
		final StringBuffer buf = new StringBuffer();
		buf.append("<big><big><b>").append(getHost().getString(titleId)).append("</b></big></big>");
		this.listView.setAdapter(adapter);
		// An empty list gets the empty_lst text under the title, e.g. a fresh install opening
		// bookmarks shows the title and then that message.
		if (adapter.getCount() == 0) {
			buf.append("<br><br>");
			buf.append(getHost().getString(R.string.empty_lst));
		}
		this.titleView.setText(HtmlUtils.toSpanned(buf.toString()));
		this.listContainer.setVisibility(View.VISIBLE);
	}

	public void openList(final String type) {
		// Records the page in the host's history controller, then builds a fresh adapter with its
		// own cursor for it.
		getHost().getHistoryController().pushPage(type);
		final int labelId = "bm".equals(type) ? R.string.bookmarks_mnu : R.string.history_mnu;
		final RowCursorAdapter adapter = new BookmarkAdapter(this, type);
		showList(labelId, adapter);
	}

	public void openContribs() {
		getHost().getHistoryController().pushLocalContribs();
		final int labelId = R.string.contrib_pref_mnu;
		final RowCursorAdapter adapter = new ContribAdapter(this);
		showList(labelId, adapter);
	}

	public void shareList() {
		final SearchActivity host = getHost();
		try {
			String title = "";
			String body = "";
			// The definition view takes priority. If neither view is visible, title and body stay
			// empty strings and the share sheet still opens. Any throwable ends in an error dialog
			// showing its message.
			if (this.defaultView.getVisibility() == View.VISIBLE) {
				title = host.getQueryText();
				body = host.getSelectedDefinitionText().toString();
			} else if (this.listView.getVisibility() == View.VISIBLE) {
				if (this.listView.getAdapter() instanceof RowCursorAdapter) {
					RowCursorAdapter adapter = (RowCursorAdapter) this.listView.getAdapter();
					title = adapter.getTitle();
					body = adapter.exportText();
				}
			}
			final Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
			sendIntent.putExtra(Intent.EXTRA_TEXT, body);
			host.startActivity(Intent.createChooser(sendIntent,
					host.getResources().getString(R.string.share)));

		} catch (final Throwable e) {
			host.postErrorDialog(e.getMessage());
		}
	}

	@Override public void onItemClick(final AdapterView<?> parent, final View view,
																		final int position, final long id) {
		super.onItemClick(parent, view, position, id);
		try {
			// Taps on the list open the row's dictionary with its query; any other parent is the
			// drawer, whose positions follow DrawerMenuAdapter.
			if (parent == this.listView) {
				final RowCursorAdapter adapter = (RowCursorAdapter) this.listView.getAdapter();
				final int dicId = adapter.getEntryId(position);
				final String query = adapter.getQuery(position);
				getHost().selectDictionaryWithQuery(dicId, query);

			} else if (position >= 0 && position < 12) {
				switch (position) {
					case 0:
						getHost().showHelp();
						break;
					case 1:
						openList("bm");
						break;
					case 2:
						// With history off, position 2 is a blank row, so the tap only closes the
						// drawer.
						if (historyEnabled) openList("hist");
						break;
					case 3:
						openContribs();
						break;
					case 5:
						getHost().openMarket();
						break;
					case 7:
						getHost().toggleTts();
						break;
					case 8:
						getHost().openSettings();
						break;
					case 10:
						getHost().showAbout();
						break;
					case 11:
						getHost().closeSearch();
						break;
				}
				// Runs for every drawer position from 0 to 11, separators included.
				this.closeDrawer();
			}

		} catch (final Exception e) {
			// Exceptions from either path are logged with their stack trace and not rethrown.
			Log.d("DICO_APP", "cc", e);
		}
	}

	@Override public void onClick(final View v) {
		super.onClick(v);
		// Ignored until showEntry or restoreState has set an entry. The store changes first and
		// the flag flips after, so the event value is 1 when the entry was just added and 0 when
		// it was removed.
		if (v == this.bookmarkButton && this.entry != null) {
			if (this.bookmarked) bookmarkStore.removeEntry("bm", this.entry.getId(), this.query);
			else bookmarkStore.addEntry("bm", this.entry, this.query);
			setBookmarked(!this.bookmarked);
			Analytics.trackEvent(this.activity, "logic", "add_bm", query, this.bookmarked ? 1l : 0l);
		}
	}

	public void showEntry(final DictionaryInfo entry, final String query) {
		this.entry = entry;
		this.query = query;
		// Reset first so a null entry leaves the flag off; the star button is made visible only
		// for a non-null entry.
		this.bookmarked = false;
		if (this.entry != null) {
			setBookmarked(bookmarkStore.hasEntry("bm", this.entry.getId(), query));
			this.bookmarkButton.setVisibility(View.VISIBLE);
			// History is written on every showEntry call with an entry unless skipped, so showing
			// the same entry twice calls addEntry twice.
			if (historyEnabled && ! skipHistory) bookmarkStore.addEntry("hist", this.entry, query);
			// Cleared only inside this branch, so a null entry leaves a pending skip for the next
			// real entry.
			skipHistory = false;
		}
	}


	private void setBookmarked(final boolean value) {
		this.bookmarked = value;
		this.bookmarkButton.setImageResource(value ?
				android.R.drawable.star_on: android.R.drawable.star_off);
	}

	public void saveState(final Bundle outState) {
		// Only the star button's visibility is saved; the entry and query come back through
		// restoreState's arguments.
		outState.putInt("snd_isvis", this.bookmarkButton.getVisibility());
	}

	/**
	 * Restores only when the id resolves to a dictionary and the query is non-null; the saved
	 * visibility defaults to VISIBLE when the key is absent. savedInstanceState must be non-null
	 * on that path.
	 */
	public void restoreState(final int dbIdx, final String query, final Bundle savedInstanceState) {
		DictionaryDatabase dictionary = getHost().getDictionaries().findEntryById(dbIdx);
		if (dictionary != null && query != null) {
			this.entry = dictionary.getInfo();
			this.query = query;
			this.setBookmarked(
					bookmarkStore.hasEntry("bm", this.entry.getId(), this.query));
			this.bookmarkButton.setVisibility(savedInstanceState.getInt("snd_isvis", View.VISIBLE));
		}
	}

	@Override protected void refreshHeader() {
		super.refreshHeader();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		this.historyEnabled = prefs.getBoolean("ena_hist", true);
		// A new menu adapter is built on each call so the history row follows the preference just
		// read.
		this.drawerList.setAdapter(new DrawerMenuAdapter(this));
	}

	@Override public void refresh() {
		final ListAdapter adapter = this.listView.getAdapter();
		// Reloads the current list's cursor, then the superclass refreshes the header, which in
		// this class also rereads the history setting.
		if ((adapter != null)&&(adapter instanceof RowCursorAdapter))
			((RowCursorAdapter) adapter).reload();
		super.refresh();
	}

	public void closeStore() {
		this.bookmarkStore.close();
	}

	public void skipNextHistory() {
		this.skipHistory = true;
	}

	public SearchActivity getHost() {
		return (SearchActivity) this.activity;
	}

	public boolean isHistoryEnabled() {
		return historyEnabled;
	}

	public ListView getListView() { return listView; }
}
