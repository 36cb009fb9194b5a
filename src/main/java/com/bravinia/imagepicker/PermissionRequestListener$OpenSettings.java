package com.bravinia.imagepicker;

import android.content.DialogInterface;

import com.telmezo.util.PermissionUtils;

/**
 * Dialog button that opens this app's system settings page so the user can grant the camera
 * permission.
 */
class PermissionRequestListener$OpenSettings implements DialogInterface.OnClickListener {

    final PermissionRequestListener requestListener;

    PermissionRequestListener$OpenSettings(PermissionRequestListener requestListener) {
        this.requestListener = requestListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PermissionUtils.openAppSettings(requestListener.imagePicker.activity);
    }
}
