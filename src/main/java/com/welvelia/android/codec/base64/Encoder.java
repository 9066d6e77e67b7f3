package com.welvelia.android.codec.base64;

import android.util.Base64;

/**
 * Plain Base64 (standard alphabet, padded, no line breaks), as used in Basic authorization
 * headers.
 */
public final class Encoder {

    private Encoder() {
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
