/*
 * Lists the dictionary entries of one replaceable DicoGroup, starting from a placeholder group
 * labelled "?" until setItems supplies data. Each row shows the entry's name, its status, size,
 * rating and a flag icon, and tags its menu button with the entry. Clicking that button stores the
 * entry in selectedEntry and opens a popup menu filtered by the entry's state. The chosen menu
 * item is then passed, with the stored entry, to the EntryActionListener. clickItemAt follows the
 * same path by finding the button through its tag.
 */
package fr.torralio.android.dictionnaires.market;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fr.torralio.android.dictionnaires.bookmarks.DicoGroup;
import fr.torralio.android.dictionnaires.bookmarks.DictionaryInfo;
import fr.torralio.android.dictionnaires.common.R;

/**
 * Adapteur pour la liste des dictionnaires dans l'interface de gestion.
 * Le jeu de donnée peut être remplacé.
 */
public final class MarketAdapter extends BaseAdapter implements PopupMenu.OnMenuItemClickListener, View.OnClickListener {
    /**
     * Only used to turn an entry's note into a drawable resource.
     */
    private final Market market;
    private final Context context;
    private final EntryActionListener listener;
    /**
     * Replaced by resetItems or setItems, each of which notifies the list so it redraws.
     */
    private DicoGroup items;
    /**
     * Entry whose popup was opened last; written by onClick, read by onMenuItemClick, and kept
     * after the popup closes.
     */
    private DictionaryInfo selectedEntry;


    public interface EntryActionListener {
        void onEntryAction(int menuId, DictionaryInfo dico);
    }


    public MarketAdapter(Market market, Context context, EntryActionListener listener) {
        this.market = market;
        this.context = context;
        this.listener = listener;
        // Ensures items is set before the list first calls getCount or getView.
        resetItems();
    }


    public void resetItems() {
        items = new DicoGroup(0);
        items.setLabel("?");
        notifyDataSetChanged();
    }


    public void setItems(DicoGroup items) {
        this.items = items;
        notifyDataSetChanged();
    }


    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // Inflates only when no recycled row is given; a single view type means any recycled row
        // fits.
        if (v == null) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.dl_list_row, parent, false);
        }

        // récupération des composants de la ligne
        final DictionaryInfo row = items.getEntry(position);
        final TextView nameView = (TextView) v.findViewById(R.id.name);
        final TextView sizeView = (TextView) v.findViewById(R.id.size);
        final TextView detailsView = (TextView) v.findViewById(R.id.details);
        final ImageView noteView = (ImageView) v.findViewById(R.id.note);
        final ImageButton menuView = (ImageButton) v.findViewById(R.id.menu);
        final ImageView icon = (ImageView) v.findViewById(R.id.icon);
        //On personnalise
        if (row != null) {
            nameView.setText(row.getName());

            // An available update takes precedence over the installed status and is shown in bold.
            if (row.isUpdateAvailable()) {
                detailsView.setTypeface(null, Typeface.BOLD);
                detailsView.setText(context.getString(R.string.update));
            } else if (row.isInstalled()) {
                detailsView.setTypeface(null, Typeface.NORMAL);
                detailsView.setText(context.getString(R.string.installed));
            } else {
                detailsView.setTypeface(null, Typeface.NORMAL);
                detailsView.setText(R.string.not_installed);
            }

            // Updated entries hide size and rating; INVISIBLE keeps their space so the row layout
            // does not shift.
            if (row.isUpdated()) {
                sizeView.setText("");
                noteView.setVisibility(View.INVISIBLE);
            } else {
                sizeView.setText(row.getSizeString());
                noteView.setVisibility(View.VISIBLE);
                noteView.setImageResource(market.getNoteDrawable(row.getNote()));
            }
            // Uses the full-size flag pair rather than the reduced thumbnail.
            icon.setImageBitmap(MarketBadgeDrawer.getIconRenderer().renderEntryBitmap(context, row, false));
            menuView.setOnClickListener(this);
        }

        // The tag is set on every row, even to null, so a recycled button never keeps a previous
        // entry; onClick and clickItemAt both rely on it.
        menuView.setTag(row);
        return v;
    }


    @Override
    public void onClick(View view) {
        // The instanceof test rejects both a null view and a button tagged with null.
        if (view != null && view.getTag() instanceof DictionaryInfo) {
            selectedEntry = (DictionaryInfo) view.getTag();
            final PopupMenu popup = new PopupMenu(context, view);
            popup.inflate(R.menu.market_popup_mnu);
            // on masque les options non disponibles
            popup.getMenu().findItem(R.id.install).setVisible(!selectedEntry.isInstalled() && !selectedEntry.isUpdateAvailable());
            popup.getMenu().findItem(R.id.update).setVisible(selectedEntry.isUpdateAvailable());
            popup.getMenu().findItem(R.id.remove).setVisible(selectedEntry.isInstalled());
            // affichage
            popup.setOnMenuItemClickListener(MarketAdapter.this);
            popup.show();
        }
    }


    /**
     * Simule un click sur l'entrée d'une liste.
     *
     * @param listView List contenant l'entrée.
     * @param position Position de l'entrée dans la liste.
     */
    public void clickItemAt(ListView listView, int position) {
        // findViewWithTag only searches rows currently attached to the list; an entry scrolled out
        // of view gives null, which onClick ignores.
        final View target = listView.findViewWithTag(items.getEntry(position));
        this.onClick(target);
    }


    @Override
    public boolean onMenuItemClick(MenuItem element) {
        // Nothing is forwarded until a popup has stored an entry.
        if (selectedEntry != null) {
            listener.onEntryAction(element.getItemId(), selectedEntry);
        }
        // The click is reported as handled in every case.
        return true;
    }


    @Override
    public int getCount() {
        // The row count follows the current group.
        return items.size();
    }


    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }


    public DictionaryInfo getEntry(int position) {
        return items.getEntry(position);
    }


    @Override
    public long getItemId(int position) {
        // Ids are positions, which is why hasStableIds returns false when the group can be
        // replaced.
        return position;
    }


    @Override
    public int getItemViewType(int position) {
        return 0;
    }


    @Override
    public int getViewTypeCount() {
        return 1;
    }


    @Override
    public boolean isEmpty() {
        // Reports non-empty even when the group has no entries.
        return false;
    }


    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }


    @Override
    public boolean isEnabled(int position) {
        return true;
    }


    @Override
    public boolean hasStableIds() {
        return false;
    }
}
