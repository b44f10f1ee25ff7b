package fr.torralio.android.util;

/**
 * Small helpers on arrays.
 */
public final class ArrayTools {

    /**
     * Exchanges the elements at positions i and j.
     */
    public static <T> void swap(T[] array, int i, int j) {
        final T tmp = array[i];
        array[i] = array[j];
        array[j] = tmp;
    }
}
