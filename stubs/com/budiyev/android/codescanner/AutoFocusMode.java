package com.budiyev.android.codescanner;

/**
 * Stand-in for the budiyev code scanner's focus mode (library not served by any registry).
 */
public enum AutoFocusMode {
    SAFE
}
