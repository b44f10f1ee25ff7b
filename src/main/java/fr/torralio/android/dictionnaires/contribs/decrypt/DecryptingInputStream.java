/*
 * Decrypts bytes read from a wrapped stream by XORing each one with 0xAB and with a 2048-entry
 * table byte chosen by the byte's offset modulo 2048. The single-byte read, bulk read and skip
 * methods share a position counter, so the key index follows the stream offset. The static decrypt
 * method applies the same transform to an in-memory buffer that starts at offset zero.
 */
package fr.torralio.android.dictionnaires.contribs.decrypt;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that decrypts a stream on the fly, using a 2 kb XOR.
 */
public class DecryptingInputStream extends InputStream {

    private final InputStream source;
    // 2 kb XOR key table (placeholder contents)
    private final static byte[] KEY_TABLE = new byte[0x800];

    /**
     * Counts the bytes read or skipped so far; its low 11 bits select the table entry.
     */
    private long position;

    public DecryptingInputStream(final InputStream source) {
        this.source = source;
        this.position = 0;
    }

    @Override
    public int read() throws IOException {
        final int data = source.read();
        if (data == -1) {
            return -1;
        } else {
            // The final mask keeps the result in 0..255, so a decrypted byte never reads as -1.
            // Position 2049, for example, uses entry 1.
            return ((byte) data ^ KEY_TABLE[(int) (position++ & 0x7FFL)] ^ 0xAB) & 0xFF;
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        source.reset();
        position = 0;
    }

    @Override
    public long skip(final long len) throws IOException {
        final long skipped = source.skip(len);
        // Adding the number actually skipped, not the number requested, keeps the next byte on the
        // right key entry.
        position += skipped;
        return skipped;
    }

    @Override
    public int read(final byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {

        final int nread = source.read(b, off, len);
        // A result of -1 or 0 leaves both the buffer and the position unchanged.
        if (nread > 0) {
            for (int i = off, end = off + nread; i < end; i++) {
                b[i] = (byte) (b[i] ^ KEY_TABLE[(int) (position++ & 0x7FFL)] ^ 0xAB);
            }
        }
        return nread;
    }

    /**
     * Index i stands in for the position, so the result matches the stream only if bytes[0] came
     * from offset zero.
     */
    public static void decrypt(final byte[] bytes, final int len) {
        for (int i = 0; i < len; i++) {
            bytes[i] = (byte) (bytes[i] ^ KEY_TABLE[i & 0x7FF] ^ 0xAB);
        }
    }
}
