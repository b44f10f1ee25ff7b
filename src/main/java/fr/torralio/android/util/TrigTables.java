/*
 * Fills lookup tables at class load: sines for 8192 steps around a circle, and arc tangents on a
 * square grid.
 */
package fr.torralio.android.util;

public class TrigTables extends FastRandom {

    public static final float sinTable[] = new float[8192];
    private static final float atanTable[];
    private static final int atanSide;
    private static final float atanStep;

    static {
        for (int i = 0; i < 8192; i++) {
            // Each entry is the sine at the middle of its step, hence i + 0.5.
            sinTable[i] = (float) Math.sin((i + 0.5f) / 8192.0f * (float) (Math.PI * 2));
        }

        // sqrt(16384) is 128, so the 128 by 128 grid fills atanTable exactly.
        atanSide = (int) Math.sqrt(2 * 8192);
        atanStep = 1.0f / (atanSide - 1);

        atanTable = new float[2 * 8192];

        for (int s = 0; s < atanSide; s++) {
            for (int t = 0; t < atanSide; t++) {
                atanTable[atanSide * t + s] = (float) Math.atan2(t / (float) atanSide, s / (float) atanSide);
            }
        }
    }
}
