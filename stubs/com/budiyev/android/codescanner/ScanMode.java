package com.budiyev.android.codescanner;

/**
 * Stand-in for the budiyev code scanner's scan mode (library not served by any registry).
 * SINGLE: decoding stops after the first code until the preview is started again.
 */
public enum ScanMode {
    SINGLE
}
