/*
 * Stand-in for the budiyev code scanner's scan mode (library not served by any registry).
 * SINGLE: decoding stops after the first code until the preview is started again.
 */
package com.budiyev.android.codescanner;

/**
 * Only SINGLE here. The library also has CONTINUOUS and PREVIEW.
 */
public enum ScanMode {
    SINGLE
}
