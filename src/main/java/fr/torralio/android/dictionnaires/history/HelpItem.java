/*
 * History entry that shows the help screen; it is a singleton with nothing to save, and equals
 * matches any HelpItem, so NavigationHistory.push never stacks two help entries in a row.
 */
package fr.torralio.android.dictionnaires.history;

import fr.torralio.android.dictionnaires.SearchActivity;

public class HelpItem extends HistoryItem {
    public static final HelpItem INSTANCE = new HelpItem();
    private HelpItem(){}

    @Override
    public void apply(SearchActivity activity) {
        activity.showHelp();
    }

    @Override
    public void save(SearchActivity activity) {
        // No-op
    }

    @Override
    public String toString() {
        return "Show help";
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof HelpItem;
    }
}
