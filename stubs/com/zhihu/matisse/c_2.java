/*
 * Stand-in for Matisse's media type set (com.zhihu.matisse.c_2): Matisse is not served by any Maven
 * registry. Only what YsServiceActivity calls: b(), the image types.
 */
package com.zhihu.matisse;

import java.util.EnumSet;
import java.util.Set;

public enum c_2 {
    JPEG("image/jpeg"),
    PNG("image/png"),
    GIF("image/gif"),
    BMP("image/x-ms-bmp"),
    WEBP("image/webp");

    final String mimeType;

    c_2(String mimeType) {
        this.mimeType = mimeType;
    }

    /** All image types. */
    public static Set<c_2> b() {
        return EnumSet.of(JPEG, PNG, GIF, BMP, WEBP);
    }
}
