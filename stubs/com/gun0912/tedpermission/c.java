package com.gun0912.tedpermission;

import java.util.List;

/**
 * Stand-in for TedPermission's listener under the short name ImagePicker uses (library not served
 * by any registry): a() all granted, a(list) the denied permissions.
 */
public interface c {
    void a();

    void a(List<String> deniedPermissions);
}
