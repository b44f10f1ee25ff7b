package fr.torralio.android.dictionnaires.history;

import fr.torralio.android.dictionnaires.SearchActivity;

/**
 * History items carry all the information required to revert to a previous state of the user interface.
 */
public abstract class HistoryItem {

    /**
     * Restores the user interface state this item describes on the given activity when history
     * goes back to it.
     */
    public abstract void apply(SearchActivity activity);

    /**
     * Save mutable state objects (e.g. scroll position) to make sure they are accurately restored when needed.
     */
    public abstract void save(SearchActivity activity);
}
