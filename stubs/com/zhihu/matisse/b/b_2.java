/*
 * Stand-in for Matisse's size filter (com.zhihu.matisse.b.b_2): Matisse is not served by any Maven
 * registry. It refuses a picked picture smaller than the minimum width or height, or larger than the
 * maximum size in bytes.
 */
package com.zhihu.matisse.b;

import android.graphics.BitmapFactory;

import java.io.File;

public class b_2 {
    private final int minWidth;
    private final int minHeight;
    private final int maxSize;

    public b_2(int minWidth, int minHeight, int maxSize) {
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.maxSize = maxSize;
    }

    public boolean accepts(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth >= minWidth && options.outHeight >= minHeight
                && new File(path).length() <= maxSize;
    }
}
