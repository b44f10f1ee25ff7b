/*
 * Base for the home screen lists: each row inflates bm_list_row, and subclasses supply the cursor,
 * row binding, title, per-row dictionary id and query, and one export line per row.
 */
package fr.torralio.android.dictionnaires.panels;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import fr.torralio.android.dictionnaires.common.R;

public abstract class RowCursorAdapter extends android.widget.CursorAdapter {
	protected final Context context;

	public RowCursorAdapter(final Context context, final Cursor cursor, final int flags) {
		super(context, cursor, flags);
		this.context = context;
	}

	@Override public View newView(final Context context, final Cursor cursor,
																final ViewGroup parent) {
		// The context must be an Activity, since it is cast to get its layout inflater.
		return ((Activity) context).getLayoutInflater().inflate(R.layout.bm_list_row, parent, false);
	}

	public String exportText() {
		final StringBuffer buf = new StringBuffer();
		// Joins the appendRow output for rows 0 to count-1 in order, so an empty cursor gives an
		// empty string.
		for (int i=0, ie=getCount(); i< ie; i++) appendRow(i, buf);
		return buf.toString();
	}

	public abstract int getEntryId(int position);

	public abstract void reload();

	protected abstract void appendRow(int position, StringBuffer buf);

	public abstract String getTitle();

	public abstract String getQuery(int position);
}
