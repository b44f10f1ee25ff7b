/*
 * History entry that replays a search by selecting its dictionary with its query. save records the
 * definition view's vertical scroll, which toString shows. Two entries are equal when both the
 * dictionary id and the query match, so NavigationHistory.push ignores a repeat of the same
 * search.
 */
package fr.torralio.android.dictionnaires.history;

import fr.torralio.android.dictionnaires.SearchActivity;
import fr.torralio.android.util.ObjectUtils;

public class SearchItem extends HistoryItem {
    private final int dictionaryId;
    private final String query;
    private int scrollY;
    public SearchItem(int dictionaryId, String query) {
        this.dictionaryId = dictionaryId;
        this.query = query;
    }

    @Override
    public void apply(SearchActivity activity) {
        activity.selectDictionaryWithQuery(dictionaryId, query);
    }

    @Override
    public void save(SearchActivity activity) {
        scrollY = activity.getDefinitionScroll().getScrollY();
    }

    @Override
    public String toString() {
        return "Search " + query + " in " + dictionaryId + " (" + scrollY + ")";
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof SearchItem && ObjectUtils.equal(query, ((SearchItem) o).query) && dictionaryId == ((SearchItem) o).dictionaryId;
    }
}
