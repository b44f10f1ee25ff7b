package fr.torralio.android.util;

/**
 * Base64-style encoder over the 64-entry alphabet it is given: every 3 bytes give 4 characters, the
 * table giving the character of each 6-bit group. The last 1 or 2 bytes give 2 or 3 characters,
 * followed by '=' only when pad is true, so with pad false and a URL-safe table the result can go
 * unescaped into a query string.
 */
public final class Encoder {
    private Encoder() {
    }

    public static String encode(final byte[] buf, final int off, final int len, final byte[] table, final boolean pad) {
        final StringBuilder sb = new StringBuilder((len + 2) / 3 * 4);
        final int end = off + len;
        for (int i = off; i < end; i += 3) {
            final int n = Math.min(3, end - i);
            int bits = (buf[i] & 0xFF) << 16;
            if (n > 1) bits |= (buf[i + 1] & 0xFF) << 8;
            if (n > 2) bits |= buf[i + 2] & 0xFF;
            for (int k = 0; k < 4; k++) {
                if (k <= n) {
                    sb.append((char) table[(bits >> (18 - 6 * k)) & 0x3F]);
                } else if (pad) {
                    sb.append('=');
                }
            }
        }
        return sb.toString();
    }
}
