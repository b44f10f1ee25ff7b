/*
 * XOR-scrambles byte arrays in place with a keystream made from the key and a seed, so applying
 * the same key and seed twice restores the data. Call setKey, then seed, then transform; keyIndex
 * carries over between transform calls, so split calls continue one stream.
 */
package fr.torralio.android.dictionnaires.bookmarks;

import java.io.UnsupportedEncodingException;

public class Scrambler {
    private byte[] key;
    private int keyIndex, state;

    public void setKey(String key) {
        try {
            this.key = key.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
        }
    }

    public final void seed(final int seed) {
        keyIndex = 0;
        // Reads key[0] and key[1], so setKey must have run with a key of at least two bytes.
        state = seed * key.length + ((seed ^ 0x2a) << 16) + key[0] * 0xf + key[1] * 0x17 + seed;
    }

    public final void transform( final byte[] input) {
        int rand = 0;
        final byte lastKeyByte = key[key.length - 1];
        int idx = keyIndex;
        for (int i = 0; i < input.length; i++) {
            // Linear congruential generator step
            state = state * 1103515245 + 12345;
            if (idx >= key.length) {
                idx = 0;
            }
            rand = (state >>> 16) & 0x7fff;
            // Most bytes are XORed with the last key byte; only high generator outputs use the
            // cycling key byte or the output itself.
            input[i] ^= ((rand > 32000) ? key[idx] : (rand > 31500) ? (byte) rand : lastKeyByte);
            idx++;
        }
        keyIndex = idx;
    }
}
