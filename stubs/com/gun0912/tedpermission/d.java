/*
 * Stand-in for TedPermission's request builder under the short name ImagePicker uses (library not
 * served by any registry). b() checks each permission through the framework and reports all
 * granted or the denied list; asking the person is the host's part.
 */
package com.gun0912.tedpermission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class d {
    private final Context context;
    private c listener;
    private String[] permissions = new String[0];

    d(Context context) {
        this.context = context;
    }

    public static d a(Context context) {
        return new d(context);
    }

    public d a(c listener) {
        this.listener = listener;
        return this;
    }

    public d a(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public void b() {
        List<String> denied = denied(context, permissions);
        if (listener == null) {
            return;
        }
        if (denied.isEmpty()) {
            listener.a();
        } else {
            listener.a(denied);
        }
    }

    static List<String> denied(Context context, String... permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }
}
