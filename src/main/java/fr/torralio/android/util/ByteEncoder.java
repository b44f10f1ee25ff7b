package fr.torralio.android.util;

/**
 * Encoder with the URL-safe base64 alphabet (RFC 4648, '-' and '_' for 62 and 63).
 */
public final class ByteEncoder {
    private static final byte[] URL_SAFE_TABLE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".getBytes();

    private ByteEncoder() {
    }

    public static String encode(final byte[] data, final boolean pad) {
        return Encoder.encode(data, 0, data.length, URL_SAFE_TABLE, pad);
    }
}
