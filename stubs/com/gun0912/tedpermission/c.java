/*
 * Stand-in for TedPermission's listener under the short name ImagePicker uses (library not served
 * by any registry): a() all granted, a(list) the denied permissions.
 */
package com.gun0912.tedpermission;

import java.util.List;

public interface c {
    void a();

    void a(List<String> deniedPermissions);
}
