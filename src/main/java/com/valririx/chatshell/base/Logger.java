package com.valririx.chatshell.base;

import android.util.Log;

/**
 * Log output of the chat shell.
 */
public class Logger {

    public static void error(String tag, String message) {
        // Error level, so it still shows when logcat is filtered to errors.
        Log.e(tag, message);
    }
}
