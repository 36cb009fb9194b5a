package com.callenia.util;

import android.util.Log;

/**
 * Debug log of the game shell.
 */
public class GameLog {
    private static final String TAG = "GameLog";

    public static void log(String msg) {
        // Debug level under the tag "GameLog"; filter logcat on that tag to see these lines.
        Log.d(TAG, msg);
    }
}
