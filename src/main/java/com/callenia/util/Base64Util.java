package com.callenia.util;

import android.util.Base64;

/**
 * Base64 text of keys and signatures: decoding accepts line breaks, encoding writes one line.
 */
public class Base64Util {

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }

    public static String encode(byte[] data) {
        // NO_WRAP leaves out the line breaks that DEFAULT would add every 76 characters.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
