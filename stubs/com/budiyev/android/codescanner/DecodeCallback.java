package com.budiyev.android.codescanner;

import com.google.zxing.Result;

/**
 * Stand-in for the budiyev code scanner's decode callback (library not served by any registry).
 */
public interface DecodeCallback {
    void onDecoded(Result result);
}
