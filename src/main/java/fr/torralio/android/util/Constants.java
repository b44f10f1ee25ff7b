/*
 * Holds one shared zero-length String array for callers to reuse.
 */
package fr.torralio.android.util;

public final class Constants {
    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    private Constants() {
    }
}
