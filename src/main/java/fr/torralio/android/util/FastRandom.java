/*
 * Static helpers for min, max and clamping, plus a 48-bit linear congruential generator whose
 * single seed is mixed from the clock at class load and shared by all callers.
 */
package fr.torralio.android.util;

public class FastRandom {
    private static long seed = (System.currentTimeMillis() ^ 0x5DEECE66DL) & ((1L << 48) - 1);

    public static int maxInt(final int a, final int b) {
        return (a > b ? a : b);
    }

    public static long maxLong(final long a, final long b) {
        return (a > b ? a : b);
    }

    public static int minInt(final int a, final int b) {
        return (a < b ? a : b);
    }

    public static int clampInt(final int a, final int min, final int max) {
        return maxInt(min, minInt(a, max));
    }

    public static int nextBits(int bits) // generate next random value
    {
        seed = (seed * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
        // Keeps only the top bits of the 48-bit state; for example, bits 31 yields a value in
        // 0..2^31-1.
        return (int) (seed >>> (48 - bits));
    }

    public static int nextIntInRange(int aMinimum, int aMaximum) {
        return nextInt(aMaximum - aMinimum + 1) + aMinimum;
    }

    public static int nextInt(int n) {
        int bits, val;
        if ((-n & n) == n)  // i.e., n is a power of 2
            return (int) ((n * (long) nextBits(31)) >> 31);
        do {
            bits = nextBits(31);
            val = bits % n;
        } while (bits - val + (n - 1) < 0);
        return val;
    }
}
