/*
 * History entry that reopens a named list in the drawer and restores its scroll row. save stores
 * the first visible position before another entry is pushed; apply opens the list and, for a
 * position above 0, puts that row at the top. Entries are equal when their page names match.
 */
package fr.torralio.android.dictionnaires.history;

import fr.torralio.android.dictionnaires.SearchActivity;
import fr.torralio.android.util.ObjectUtils;

public class PageItem extends HistoryItem {
    private final String page;
    private int scrollPosition;

    public PageItem(String page) {
        this.page = page;
    }

    @Override
    public void apply(SearchActivity activity) {
        activity.getDrawerHelper().openList(page);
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
        return "Show " + page + " (" + scrollPosition + ")";
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof PageItem && ObjectUtils.equal(page, ((PageItem) o).page);
    }
}
