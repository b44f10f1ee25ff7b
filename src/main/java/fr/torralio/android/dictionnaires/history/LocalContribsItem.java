/*
 * History entry that reopens the local contributions list in the drawer. save records the first
 * visible row, and apply scrolls back to it when that row is above 0. All instances are equal, so
 * consecutive pushes collapse into one entry.
 */
package fr.torralio.android.dictionnaires.history;

import fr.torralio.android.dictionnaires.SearchActivity;

public class LocalContribsItem extends HistoryItem {
    private int scrollPosition;

    public LocalContribsItem() {
    }

    @Override
    public void apply(SearchActivity activity) {
        activity.getDrawerHelper().openContribs();
        if(scrollPosition > 0) {
            activity.getDrawerHelper().getListView().setSelectionFromTop(scrollPosition, 0);
        }
    }

    @Override
    public void save(SearchActivity activity) {
        this.scrollPosition = activity.getDrawerHelper().getListView().getFirstVisiblePosition();
    }

    @Override
    public String toString() {
        return "Show local contribs (" + scrollPosition + ")";
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof LocalContribsItem;
    }
}
