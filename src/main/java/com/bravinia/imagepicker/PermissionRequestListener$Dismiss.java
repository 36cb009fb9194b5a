package com.bravinia.imagepicker;

import android.content.DialogInterface;

/**
 * Dialog button that only closes the camera-permission dialog.
 */
class PermissionRequestListener$Dismiss implements DialogInterface.OnClickListener {

    final PermissionRequestListener requestListener;

    PermissionRequestListener$Dismiss(PermissionRequestListener requestListener) {
        this.requestListener = requestListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
