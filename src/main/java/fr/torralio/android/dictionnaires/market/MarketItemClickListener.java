/*
 * Handles clicks in the market screen's drawer. After the NavDrawer base handling, the home row
 * (null item) shows the home view, any group shows its results, and then the drawer closes.
 * showCatalog installs a DrawerAdapter for the given catalog, and that adapter decides which item
 * each position yields.
 */
package fr.torralio.android.dictionnaires.market;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import fr.torralio.android.dictionnaires.bookmarks.DicoGroup;
import fr.torralio.android.dictionnaires.bookmarks.DicoList;
import fr.torralio.android.dictionnaires.panels.NavDrawer;

/**
 * Implémentation de la gestion des clics pour le tiroir d'installation de dicos.
 */
public class MarketItemClickListener extends NavDrawer {
    public MarketItemClickListener(Market activity) {
        super(activity);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);
        try {
            // Any failure here is logged at debug level and leaves the drawer open.
            final DicoGroup item = (DicoGroup) parent.getItemAtPosition(position);
            if (item == null) {
                getMarket().showHome();
            } else {
                getMarket().showResults(item);
            }
            closeDrawer();
        } catch (Exception e) {
            Log.d("NGHS_DICO", "cc", e);
        }
    }


    public void showCatalog(DicoList dicoList) {
        drawerList.setAdapter(new DrawerAdapter(getMarket(), dicoList));
    }


    public Market getMarket() {
        // Valid because the constructor only accepts a Market.
        return (Market) activity;
    }
}
