package com.budiyev.android.codescanner;

/**
 * Stand-in for the budiyev code scanner's error callback (library not served by any registry).
 */
public interface ErrorCallback {
    void onError(Exception e);
}
