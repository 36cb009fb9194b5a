/*
 * Stand-in for TedPermission (library not served by any registry): the same builder as d, under
 * the names CodeScanDialog and CodeScanAutoActivity use.
 */
package com.gun0912.tedpermission;

import android.content.Context;

import java.util.List;

public class TedPermission extends d {

    TedPermission(Context context) {
        super(context);
    }

    public static TedPermission with(Context context) {
        return new TedPermission(context);
    }

    /** True when the framework reports every permission granted. */
    public static boolean a(Context context, String... permissions) {
        return denied(context, permissions).isEmpty();
    }

    public TedPermission setPermissionListener(final PermissionListener listener) {
        a(new c() {
            @Override
            public void a() {
                listener.onPermissionGranted();
            }

            @Override
            public void a(List<String> deniedPermissions) {
                listener.onPermissionDenied(deniedPermissions);
            }
        });
        return this;
    }

    public TedPermission setPermissions(String... permissions) {
        a(permissions);
        return this;
    }

    public void check() {
        b();
    }
}
