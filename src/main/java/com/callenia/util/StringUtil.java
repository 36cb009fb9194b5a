/*
 * Builds random strings from a pool of letters, digits or both, using one shared Random.
 */
package com.callenia.util;

import java.util.Random;

/**
 * String helpers.
 */
public class StringUtil {
    private static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String DIGITS = "0123456789";
    private static final Random random = new Random();

    /**
     * Random text of the given length drawn from letters, digits or both.
     */
    public static String randomString(int length, boolean letters, boolean digits) {
        String chars = (letters ? LETTERS : "") + (digits ? DIGITS : "");
        StringBuilder sb = new StringBuilder();
        // With both flags off the pool is empty and the result is ""; with both on, each character
        // is one of 62.
        for (int i = 0; i < length && chars.length() > 0; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }
}
