/*
 * Stand-in for the budiyev code scanner's error callback (library not served by any registry).
 */
package com.budiyev.android.codescanner;

public interface ErrorCallback {
    void onError(Exception e);
}
