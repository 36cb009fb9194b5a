/*
 * Stand-in for the budiyev code scanner's view (library not served by any registry): the area of
 * the layout where the camera preview shows.
 */
package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Draws no viewfinder frame or mask, unlike the library's view.
 */
public class CodeScannerView extends FrameLayout {

    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
