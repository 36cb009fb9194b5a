/*
 * Receives TedPermission's storage-permission outcome for one request. A grant is forwarded to the
 * stored callback, which then runs its onGranted. A denial shows explanatory dialogs: their
 * positive button opens the app's settings page, and their other button only closes the dialog.
 * The picker reference is kept so that the dialogs and the settings screen use its activity.
 */
package com.bravinia.imagepicker;

import android.Manifest;
import android.content.DialogInterface;

import com.gun0912.tedpermission.PermissionListener;
import com.telmezo.util.PermissionUtils;

import java.util.List;

class PermissionRequestListener implements PermissionListener {

    final ImagePicker imagePicker;
    final ImagePicker.PermissionCallback callback;

    PermissionRequestListener(ImagePicker imagePicker, ImagePicker.PermissionCallback callback) {
        this.imagePicker = imagePicker;
        this.callback = callback;
    }

    @Override
    public void onPermissionGranted() {
        // Goes through onPermissionGranted, which PermissionCallback maps to onGranted.
        callback.onPermissionGranted();
    }

    @Override
    public void onPermissionDenied(List<String> deniedPermissions) {
        // One dialog is shown for the camera and one for storage, however many storage entries are
        // denied.
        boolean storageShown = false;
        for (int i = 0; i < deniedPermissions.size(); i++) {
            String permission = deniedPermissions.get(i);
            if (permission.equals(Manifest.permission.CAMERA)) {
                // Both dialogs use the same title and message strings; they differ only in the
                // class of their dismiss handler.
                PermissionUtils.showPermissionDialog(imagePicker.activity, "讯息", "无法拍照发给星云专员，请先授权", new OpenSettings(this), new Dismiss(this));
            } else if (!storageShown && (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) || permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                storageShown = true;
                PermissionUtils.showPermissionDialog(imagePicker.activity, "讯息", "无法拍照发给星云专员，请先授权", new OpenSettings(this), new DismissStorage(this));
            }
        }
    }


    /**
     * Dialog button that opens this app's system settings page so the user can grant the camera or
     * storage permissions.
     */
    static class OpenSettings implements DialogInterface.OnClickListener {

        final PermissionRequestListener requestListener;

        OpenSettings(PermissionRequestListener requestListener) {
            this.requestListener = requestListener;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            PermissionUtils.openAppSettings(requestListener.imagePicker.activity);
        }
    }

    /**
     * Closes the dialog without taking any other action.
     */
    static class Dismiss implements DialogInterface.OnClickListener {

        final PermissionRequestListener requestListener;

        Dismiss(PermissionRequestListener requestListener) {
            this.requestListener = requestListener;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /**
     * Same behavior as Dismiss, attached to the storage dialog.
     */
    static class DismissStorage implements DialogInterface.OnClickListener {

        final PermissionRequestListener requestListener;

        DismissStorage(PermissionRequestListener requestListener) {
            this.requestListener = requestListener;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }
}
