package com.bravinia.imagepicker;

import android.content.DialogInterface;

/**
 * Dialog button that only closes the storage-permission dialog.
 */
class PermissionRequestListener$DismissStorage implements DialogInterface.OnClickListener {

    final PermissionRequestListener requestListener;

    PermissionRequestListener$DismissStorage(PermissionRequestListener requestListener) {
        this.requestListener = requestListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
