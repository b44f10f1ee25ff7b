package fr.torralio.android.util;

import java.util.Collection;

/**
 * Small helpers on collections.
 */
public final class ListUtils {

    /**
     * Joins the items in iteration order, with the separator between two items.
     */
    public static String join(Collection<String> items, String separator) {
        final StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String item : items) {
            if (!first) {
                sb.append(separator);
            }
            sb.append(item);
            first = false;
        }
        return sb.toString();
    }
}
