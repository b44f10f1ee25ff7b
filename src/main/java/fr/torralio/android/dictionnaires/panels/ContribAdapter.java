/*
 * Lists the user's local contributions from the ContribSyncHolder store's sorted entries, showing
 * query, dictionary name and a status string built from symbol markers. Column 1 is the query, 2
 * the dictionary id, 3 submit flags and 4 a status code. reload swaps in a freshly sorted cursor
 * the same way the constructor gets its first one.
 */
package fr.torralio.android.dictionnaires.panels;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import fr.torralio.android.dictionnaires.bookmarks.DictionaryManagerHolder;
import fr.torralio.android.dictionnaires.common.R;
import fr.torralio.android.dictionnaires.contribs.ContribSyncHolder;

class ContribAdapter extends RowCursorAdapter {
	public ContribAdapter(final HomePanel owner) {
		super(owner.getHost(), ContribSyncHolder.getStore().getSortedEntries(), 0);
	}

	@Override public void reload() {
		changeCursor(ContribSyncHolder.getStore().getSortedEntries());
		notifyDataSetChanged();
	}

	@Override public void bindView(final View row, final Context context, final Cursor cursor) {
		int submitFlags = cursor.getInt(3);
		int status = cursor.getInt(4);
		String name = DictionaryManagerHolder.dicNameOf(cursor.getInt(2));

		String statusStr = "";
		// A flags value of zero puts an extra marker before the status marker, so a row can show
		// two markers.
		if(submitFlags == 0) {
			statusStr += "\u26B7  ";
		}
		// Status 0 and two other specific codes each get their own marker, and any other code gets
		// a shared default marker. The string goes into the view that the other lists use for the
		// date.
		switch (status) {
			case 0:
				statusStr += "\u2713  ";
				break;
			case 61456:
				statusStr += "\u27F2  ";
				break;
			case 61457:
				statusStr += "\u21B7  ";
				break;
			default:
				statusStr += "\u26A0  ";
		}

		((TextView) row.findViewById(R.id.query)).setText(cursor.getString(1));
		((TextView) row.findViewById(R.id.name)).setText(name);
		((TextView) row.findViewById(R.id.date)).setText(statusStr);
	}

	@Override public int getEntryId(final int position) {
		return ((Cursor) getItem(position)).getInt(2);
	}

	@Override public String getQuery(final int position) {
		return ((Cursor) getItem(position)).getString(1);
	}

	@Override public String getTitle() {
		return context.getString(R.string.contrib_pref_mnu);
	}

	@Override protected void appendRow(final int position, final StringBuffer buf) {
		Cursor c = (Cursor) getItem(position);
		String query = c.getString(1);
		String name = DictionaryManagerHolder.dicNameOf(c.getInt(2));

		// Export lines hold only name ; query, without the status markers.
		buf.append(name).append(" ; ").append(query).append('\n');
	}
}
