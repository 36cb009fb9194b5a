/*
 * Stand-in for the budiyev code scanner's focus mode (library not served by any registry).
 */
package com.budiyev.android.codescanner;

/**
 * Only SAFE here. The library also has CONTINUOUS.
 */
public enum AutoFocusMode {
    SAFE
}
