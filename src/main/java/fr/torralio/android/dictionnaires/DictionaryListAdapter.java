/*
 * Feeds a list view with the dictionaries of a DictionaryManager, one row per dictionary showing
 * its name with a market badge to the left. setDictionaries copies the info objects in and
 * notifies the list. Later changes in the manager are not shown until setDictionaries is called
 * again.
 */
package fr.torralio.android.dictionnaires;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fr.torralio.android.dictionnaires.bookmarks.DictionaryInfo;
import fr.torralio.android.dictionnaires.bookmarks.DictionaryManager;
import fr.torralio.android.dictionnaires.market.MarketBadgeDrawer;
import fr.torralio.android.dictionnaires.res.R;

import java.util.Vector;

/**
 * Implements an adapter that displays the names of the available dictionaries.
 */
public class DictionaryListAdapter extends BaseAdapter {
  private final Context context;
  private Vector<DictionaryInfo> dictionaries;
  private final int iconPadding;

  public DictionaryListAdapter(Context context) {
    this.context = context;
    // 8 dp converted to pixels and truncated: density 1.5 gives 12, and density 2.625 gives 21.
    iconPadding = (int) (context.getResources().getDisplayMetrics().density * 8);
  }

  /**
   * Sets the internal array of dictionaries. The internal vector is cleared and populated with
   * the info of each dictionary of the manager.
   */
  public void setDictionaries(DictionaryManager dictionaries) {
    final int dnb = dictionaries.getEntryCount();
    if (this.dictionaries == null)
      this.dictionaries = new Vector<DictionaryInfo>(dnb);
    else
      this.dictionaries.ensureCapacity(dnb);
    // The same Vector is reused across calls; clearing after ensureCapacity keeps its grown
    // storage.
    this.dictionaries.clear();
    for (int i = 0; i < dnb; i++)
      this.dictionaries.add(dictionaries.getEntry(i).getInfo());
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    // Zero until setDictionaries has run, so the list never asks getDictionary for a position
    // before the vector exists.
    return dictionaries == null ? 0 : dictionaries.size();
  }

  @Override
  public Object getItem(int pos) {
    return getDictionary(pos);
  }

  public DictionaryInfo getDictionary(int pos) {
    return dictionaries.get(pos);
  }

  @Override
  public long getItemId(int position) {
    // The position doubles as the id, so ids do not follow a dictionary across setDictionaries
    // calls.
    return position;
  }

  public String getDictionaryLabel(int position) {
    return dictionaries.get(position).getName();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Reuses convertView when one is given and inflates dic_list_item only for a new row.
    final View view = convertView != null ? convertView : ((LayoutInflater) (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))).inflate(R.layout.dic_list_item, parent, false);
    final DictionaryInfo dictionary = getDictionary(position);
    if (dictionary != null) {
      final TextView label = (TextView) view.findViewById(R.id.txt);
      final Drawable badge = MarketBadgeDrawer.getIconRenderer().createEntryDrawable(context, dictionary, true);
      label.setText(dictionary.getName());
      label.setCompoundDrawablesWithIntrinsicBounds(badge, null, null, null);
      label.setCompoundDrawablePadding(iconPadding);
    }

    return view;
  }

}
