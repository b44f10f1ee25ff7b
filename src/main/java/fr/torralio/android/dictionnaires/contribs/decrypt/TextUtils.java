/*
 * Helpers for the line-based exchange: lenient number parsing that falls back to a default, and
 * keeping text fields to a single line.
 */
package fr.torralio.android.dictionnaires.contribs.decrypt;

import fr.torralio.android.util.Constants;
import fr.torralio.android.util.StringUtils;

public class TextUtils {
    /**
     * Null, empty or unparsable input returns def; surrounding spaces are trimmed first, so " 42 "
     * parses to 42.
     */
    public static int parseIntOrDefault(String value, int def) {
        if (!StringUtils.isEmpty(value)) {
            try {
                def = Integer.parseInt(value.trim());
            } catch (NumberFormatException e) { }
        }
        return def;
    }
    public static long parseLongOrDefault(String value, long def) {
        if (!StringUtils.isEmpty(value)) {
            try {
                def = Long.parseLong(value.trim());
            } catch (NumberFormatException e) { }
        }
        return def;
    }

    /**
     * Suppresses newline chars without truncating
     *
     * @param s
     * @return the sanitized string
     */
    public static String sanitize(String s) {
        return truncate(s, -1);
    }

    /**
     * Truncates a string if too long and suppress newlines chars
     *
     * @param s
     * @param maxLength
     * @return the truncated string
     */
    public static String truncate(String s, final int maxLength) {
        if (s == null) {
            return "";
        }
        int length = s.length();
        if (length == 0) {
            return "";
        }

        // A negative maxLength disables the cap. Cutting happens before the newline replacement,
        // so ("ab\ncd", 3) gives "ab ".
        if (maxLength > -1 && length > maxLength) {
            s = s.substring(0, maxLength);
        }
        return s.replace('\n', ' ');
    }

    /**
     * Splits on single spaces, so "a  b" yields "a", "", "b". Null or blank input gives the shared
     * empty array.
     */
    public static String[] splitWords(String string) {
        string = StringUtils.nullToEmpty(string).trim();
        return string.isEmpty() ? Constants.EMPTY_STRING_ARRAY : string.split(" ");
    }
}
