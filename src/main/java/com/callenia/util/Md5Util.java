/*
 * Hashes a file or a byte array with MD5 and formats the 16-byte digest as 32 lowercase hex
 * digits, returning an empty string when hashing fails.
 */
package com.callenia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 as lowercase hex.
 */
public class Md5Util {

    /**
     * Returns "" when the file cannot be read, so callers may compare the result directly.
     */
    public static String getFileMd5(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int length;
            // The stream is fed in 8 KB chunks, so file size does not bound memory; an empty file
            // yields the MD5 of no bytes.
            while ((length = in.read(buffer)) > 0) {
                digest.update(buffer, 0, length);
            }
            return toHex(digest.digest());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String getMd5(byte[] data) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // b & 0xff turns a negative byte such as -1 into 255, printed ff, and %02x pads 10 to
            // 0a, so each byte takes two characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
