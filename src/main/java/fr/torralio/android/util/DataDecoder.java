package fr.torralio.android.util;

import android.util.Base64;

/**
 * Decodes the payload of a "data:" URL (the part after the comma), which is Base64 encoded.
 */
public final class DataDecoder {

    public static byte[] decode(String payload) {
        return Base64.decode(payload, Base64.DEFAULT);
    }
}
