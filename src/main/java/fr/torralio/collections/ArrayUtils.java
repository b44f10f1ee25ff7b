package fr.torralio.collections;

/**
 * Various utilities for dealing with Java arrays.
 */
class ArrayUtils {

    static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
    static final boolean[] EMPTY_BOOLEAN_ARRAY = new boolean[0];
    static final int[] EMPTY_INT_ARRAY = new int[0];
    static final long[] EMPTY_LONG_ARRAY = new long[0];


    /**
     * Given the current size of an array, returns an ideal size to which the
     * array should be allocated. Generally this is either equal to the current
     * size, or slightly larger than the current size so that the array does not
     * expand too often.
     */
    static public int idealIntArraySize(int need) {
        // Sizes int arrays by their byte count at 4 bytes per int. For example, need 10 gives 40
        // bytes, rounded to 52, which is 13 ints.
        return idealByteArraySize(need * 4) / 4;
    }

    /**
     * Given the current size of an array, returns an ideal size to which the
     * array should be allocated. Generally this is either equal to the current
     * size, or slightly larger than the current size so that the array does not
     * expand too often.
     */
    static public int idealByteArraySize(int need) {
        // Returns the smallest 2^i - 12 that is at least need, for i from 4 to 31. Larger needs
        // are returned unchanged.
        for (int i = 4; i < 32; i++)
            if (need <= (1 << i) - 12)
                return (1 << i) - 12;

        return need;
    }
}
