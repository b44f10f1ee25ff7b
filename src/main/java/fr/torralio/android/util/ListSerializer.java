package fr.torralio.android.util;

import java.util.Collection;

/**
 * Stores a list of strings (such as mirror URLs) as one value, one entry a line: a line break
 * cannot occur in a URL. Empty entries are skipped, so "" gives no entries.
 */
public final class ListSerializer {
    private static final String SEPARATOR = "\n";

    public interface Converter<A, B> {
        B convert(A token);
    }

    private ListSerializer() {
    }

    public static <T> void parse(final String s, final Collection<T> out, final Converter<String, T> conv) {
        for (final String token : s.split(SEPARATOR)) {
            if (!token.isEmpty()) out.add(conv.convert(token));
        }
    }

    public static String serialize(final Iterable<String> items) {
        final StringBuilder sb = new StringBuilder();
        for (final String item : items) {
            if (sb.length() > 0) sb.append(SEPARATOR);
            sb.append(item);
        }
        return sb.toString();
    }
}
