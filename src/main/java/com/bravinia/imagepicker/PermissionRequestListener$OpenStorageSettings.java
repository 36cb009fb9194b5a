package com.bravinia.imagepicker;

import android.content.DialogInterface;

import com.telmezo.util.PermissionUtils;

/**
 * Dialog button that opens this app's settings page, for the storage permissions.
 */
class PermissionRequestListener$OpenStorageSettings implements DialogInterface.OnClickListener {

    final PermissionRequestListener requestListener;

    PermissionRequestListener$OpenStorageSettings(PermissionRequestListener requestListener) {
        this.requestListener = requestListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PermissionUtils.openAppSettings(requestListener.imagePicker.activity);
    }
}
