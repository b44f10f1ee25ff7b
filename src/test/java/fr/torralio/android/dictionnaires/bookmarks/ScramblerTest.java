/*
 * Checks that Scrambler's transform, run a second time with the same key and seed, restores its
 * input, while a different seed does not.
 */
package fr.torralio.android.dictionnaires.bookmarks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class ScramblerTest {
    /**
     * Transforms a copy of the data, so the caller's array stays unchanged and can be compared
     * afterwards.
     */
    private static byte[] run(final String key, final int seed, final byte[] data) {
        final Scrambler s = new Scrambler();
        s.setKey(key);
        s.seed(seed);
        final byte[] out = data.clone();
        s.transform(out);
        return out;
    }

    /** A definition scrambled with a row id reads back with the same id, and not with another. */
    @Test
    public void scramblesAndUnscramblesPerRow() {
        final byte[] plain = "<b>chat</b> (n.) cat".getBytes(StandardCharsets.UTF_8);
        final byte[] scrambled = run("k3yS3cret", 7, plain);
        assertFalse(Arrays.equals(plain, scrambled));
        assertArrayEquals(plain, run("k3yS3cret", 7, scrambled));
        assertFalse(Arrays.equals(plain, run("k3yS3cret", 8, scrambled)));
    }
}
