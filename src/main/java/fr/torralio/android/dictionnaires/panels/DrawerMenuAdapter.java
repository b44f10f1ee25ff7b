/*
 * Builds the twelve rows of the navigation drawer from fixed positions: most rows are an icon and
 * a label inflated from drawer_list_item, positions 4, 6 and 9 are thin dark separators, and
 * position 2 is a blank view when history is off. These positions must line up with the switch in
 * HomePanel.onItemClick, which acts on the same numbers. Each call builds a new view, and
 * convertView is never reused.
 */
package fr.torralio.android.dictionnaires.panels;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fr.torralio.android.dictionnaires.common.R;
import fr.torralio.android.util.FastRandom;

public final class DrawerMenuAdapter extends BaseAdapter {
	private final HomePanel owner;
	private final float density;
	private final int iconPadding;


	public DrawerMenuAdapter(final HomePanel owner) {
		this.owner = owner;
		this.density = this.owner.getHost()
				.getResources().getDisplayMetrics().density;
		// Twenty density-independent pixels in pixels; at density 2 the gap between icon and label
		// is 40 px.
		this.iconPadding = (int) (20 * density);
	}

	@Override public View getView(final int position, final View convertView, final ViewGroup parent) {
		int textId = -1, imageId = -1;

		switch (position) {
			case 0:
				textId = R.string.help_mnu;
				imageId = R.drawable.drawer_icon_help;
				break;
			case 1:
				textId = R.string.bookmarks_mnu;
				imageId = R.drawable.drawer_icon_bookmark;
				break;
			case 2:
				if (owner.isHistoryEnabled()) {
					textId = R.string.history_mnu;
					imageId = R.drawable.drawer_icon_history;
				} else {
					// A blank view keeps the row count at 12, so later positions keep their
					// numbers and still match the click handler.
					return new View(this.owner.getHost());
				}
				break;
			case 3:
				textId = R.string.contrib_pref_mnu;
				imageId = R.drawable.drawer_icon_contrib;
				break;
			case 5:
				textId = R.string.market_mnu;
				imageId = R.drawable.drawer_icon_market;
				break;
			case 7:
				textId = R.string.show_tts;
				imageId = R.drawable.drawer_icon_tts;
				break;
			case 8:
				textId = R.string.settings;
				imageId = R.drawable.drawer_icon_settings;
				break;
			case 10:
				textId = R.string.about;
				imageId = R.drawable.drawer_icon_about;
				break;
			case 11:
				textId = R.string.quit;
				imageId = R.drawable.drawer_icon_quit;
				break;
			case 4:
			case 6:
			case 9:
				// Half a dp truncated to int: density 1.5 gives 0 and density 3 gives 1, and that
				// value goes to FastRandom.maxInt together with 1 to set the separator height.
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						FastRandom.maxInt(1, (int) (.5f * density)));
				View sepView = new View(owner.getHost());
				sepView.setBackgroundColor(Color.DKGRAY);
				sepView.setLayoutParams(lp);
				return sepView;
		}

		View view = null;
		// Every position from 0 to 11 either returns early or sets textId, so the null view is
		// reached only for positions outside that range.
		if(textId != -1) {
			LayoutInflater inflater = (LayoutInflater) this.owner.getHost()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.drawer_list_item, parent, false);
			final TextView tv = (TextView) view.findViewById(android.R.id.text1);
			tv.setText(textId);
			Drawable icon = android.support.v4.content.ContextCompat.getDrawable(owner.getHost(), imageId);
			tv.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
			tv.setCompoundDrawablePadding(iconPadding);
		}
		return view;
	}

	@Override public int getCount() {
		// A fixed count; changing it means changing the switch above and HomePanel.onItemClick
		// too.
		return 12;
	}

	@Override public Object getItem(final int position) {
		return position;
	}

	@Override public long getItemId(final int position) {
		return position;
	}

	@Override public int getItemViewType(final int position) {
		return 0;
	}

	@Override public int getViewTypeCount() {
		return 1;
	}

	@Override public boolean isEmpty() {
		return false;
	}

	@Override public boolean areAllItemsEnabled() {
		return true;
	}

	/**
	 * Separators and the blank history row are enabled as well, so taps on them still reach
	 * HomePanel.onItemClick, which then only closes the drawer.
	 */
	@Override public boolean isEnabled(final int position) {
		return true;
	}

	@Override public boolean hasStableIds() {
		return true;
	}


}
