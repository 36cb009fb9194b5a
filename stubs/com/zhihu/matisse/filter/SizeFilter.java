/*
 * Stand-in for a Matisse filter by picture size (com.zhihu.matisse.filter.SizeFilter): Matisse is not
 * served by any Maven registry. It refuses a picked picture smaller than the minimum width or height,
 * or larger than the maximum size in bytes.
 */
package com.zhihu.matisse.filter;

import android.graphics.BitmapFactory;

import java.io.File;

public class SizeFilter {
    private final int minWidth;
    private final int minHeight;
    private final int maxSize;

    public SizeFilter(int minWidth, int minHeight, int maxSize) {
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
