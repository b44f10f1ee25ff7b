/*
 * Lists saved entries of one type from the BookmarkManager, either bookmarks ("bm") or history,
 * and exports them as text. The cursor comes from queryEntries(type) both at construction and on
 * reload. Each row reads column 1 as the dictionary id, 2 as a stored name, 3 as a time in
 * milliseconds and 4 as the query.
 */
package fr.torralio.android.dictionnaires.panels;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import fr.torralio.android.dictionnaires.bookmarks.BookmarkManager;
import fr.torralio.android.dictionnaires.bookmarks.DictionaryManagerHolder;
import fr.torralio.android.dictionnaires.common.R;
import fr.torralio.android.util.StringUtils;

class BookmarkAdapter extends RowCursorAdapter {
	private final String type;
	private final BookmarkManager store;

	public BookmarkAdapter(final HomePanel owner, final String type) {
		super(owner.getHost(), owner.bookmarkStore.queryEntries(type), 0);
		this.type = type;
		this.store = owner.bookmarkStore;
	}

	@Override public void reload() {
		// Re-running the query and swapping in the new cursor makes rows added or removed since
		// the list opened appear; changeCursor also closes the old cursor.
		changeCursor(this.store.queryEntries(this.type));
		notifyDataSetChanged();
	}

	@Override public void bindView(final View row, final Context context, final Cursor cursor) {
		final String dateStr = DateUtils.formatDateTime(context, cursor.getLong(3),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);

		((TextView) row.findViewById(R.id.query)).setText(cursor.getString(4));
		((TextView) row.findViewById(R.id.name)).setText(rowName(cursor));
		((TextView) row.findViewById(R.id.date)).setText(dateStr);
	}

	/**
	 * The stored name is kept unless StringUtils.isEmpty accepts it or it is exactly "?"; then the
	 * name is looked up from the dictionary id in column 1. Both the row view and the export use
	 * this, so they show the same name.
	 */
	private String rowName(final Cursor cursor) {
		String name = cursor.getString(2);
		if (StringUtils.isEmpty(name) || name.equals("?"))
			name = DictionaryManagerHolder.dicNameOf(cursor.getInt(1));
		return name;
	}

	@Override public int getEntryId(final int position) {
		return ((Cursor) getItem(position)).getInt(1);
	}

	@Override public String getQuery(final int position) {
		return ((Cursor) getItem(position)).getString(4);
	}

	@Override public String getTitle() {
		// Only "bm" gives the bookmarks title; any other type, "hist" included, gives the history
		// title.
		int titleId = "bm".equals(type) ? R.string.bookmarks_mnu : R.string.history_mnu;
		return context.getString(titleId);
	}

	@Override protected void appendRow(final int position, final StringBuffer buf) {
		Cursor c = (Cursor) getItem(position);
		// Unlike the on-screen row, export uses a numeric date with the year, so each line reads
		// date ; name ; query followed by a newline.
		final String dateStr = DateUtils.formatDateTime(context, c.getLong(3),
				DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE |
						DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
		String query = c.getString(4);
		String name = rowName(c);

		buf.append(dateStr).append(" ; ").append(name).append(
				" ; ").append(query).append('\n');
	}
}
