package fr.torralio.android.util;

/**
 * Shuffle arrays using FastRandom.
 */
public class Shuffler {

    /**
     * Shuffle an array.
     *
     * @param array the array
     */
    public static <T> void shuffle(T[] array) {
        // Fisher-Yates: the index is drawn from 0..i inclusive, so an element may stay in place.
        // Empty and single-element arrays are unchanged.
        for (int i = 1; i < array.length; i++) {
            ArrayTools.swap(array, FastRandom.nextIntInRange(0, i), i);
        }
    }

}
