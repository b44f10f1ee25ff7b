/*
 * Feeds a navigation drawer with three fixed rows (home, updates, installed) followed by every
 * group of a DicoList catalog. getCount adds three to the catalog's group count. getItem maps each
 * position to null, a catalog group, or a relabelled obsolete or enabled group. getView reads that
 * item for the row label and picks an icon by position: a fixed drawable for the first three rows,
 * or a flag icon from the shared IconRenderer for catalog groups.
 */
package fr.torralio.android.dictionnaires.market;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fr.torralio.android.dictionnaires.bookmarks.DicoGroup;
import fr.torralio.android.dictionnaires.bookmarks.DicoList;
import fr.torralio.android.dictionnaires.common.R;

/**
 * Adaptateur pour le tiroir présentant les groupes de dictionnaires.
 */
public final class DrawerAdapter extends BaseAdapter {
    private final Context context;
    private final DicoList dictionaryCatalog;
    /**
     * Gap between the icon and the label, in pixels, converted once from 20 dp.
     */
    private final int iconPadding;


    public DrawerAdapter(Context context, DicoList dictionaryCatalog) {
        this.context = context;
        this.dictionaryCatalog = dictionaryCatalog;

        // With a density of 1.5 the padding is (int) (20 * 1.5) = 30 px; with 2.0 it is 40 px.
        final float scale = this.context.getResources().getDisplayMetrics().density;
        iconPadding = (int) (20 * scale);
    }


    @Override
    public View getView(int position, View v, ViewGroup parent) {
        if (v == null) {
            // Inflates only when no recycled row is given; a single view type means any recycled
            // row fits.
            v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.drawer_list_item, parent, false);
        }

        final DicoGroup item = (DicoGroup) getItem(position);

        final TextView tv = (TextView) v.findViewById(android.R.id.text1);
        // Only position 0 yields a null item, so a null item is the home row.
        if (item == null) {
            tv.setText(R.string.home_mnu);
        } else {
            tv.setText(item.getLabel());
        }

        Drawable icon;
        // The icon order must match the row order in getItem.
        if (position == 0) {
            icon = ContextCompat.getDrawable(context, R.drawable.drawer_icon_home);
        } else if (position == 1) {
            icon = ContextCompat.getDrawable(context, R.drawable.drawer_icon_update);
        } else if (position == 2) {
            icon = ContextCompat.getDrawable(context, R.drawable.drawer_icon_installed);
        } else if (position >= 3) {
            // Catalog rows get an icon built from the group's languages.
            icon = MarketBadgeDrawer.getIconRenderer().createDictionaryDrawable(context, item);
        } else {
            icon = null;
        }
        // A null icon leaves the row with no left drawable.
        tv.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        tv.setCompoundDrawablePadding(iconPadding);
        return v;
    }


    @Override
    public int getCount() {
        // Five catalog groups give 8 rows; row 3 shows catalog group 0.
        return dictionaryCatalog.groupCount() + 3;
    }


    @Override
    public Object getItem(int position) {
        // 0: accueil, 1: mises à jour, 2: installés, puis les groupes du catalogue
        DicoGroup item;
        // The label is set on the group returned by the catalog on each call, so getView shows the
        // menu label rather than the group's own label.
        if (position == 0) {
            item = null;
        } else if (position == 1) {
            item = dictionaryCatalog.getObsolete();
            item.setLabel(context.getString(R.string.update_mnu));
        } else if (position == 2) {
            item = dictionaryCatalog.getEnabled();
            item.setLabel(context.getString(R.string.installed_mnu));
        } else {
            // Position 4 reads catalog group 1.
            item = dictionaryCatalog.getGroup(position - 3);
        }
        return item;
    }


    @Override
    public long getItemId(int position) {
        // The id is the position, which hasStableIds declares stable.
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
        // Never empty, since the three fixed rows exist even with no catalog groups.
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
        return true;
    }
}
