/*
 * Runs once storage permission is granted. It notifies the listener and opens a chooser for apps
 * that return an image through ACTION_GET_CONTENT under galleryRequest; if the launch fails, it
 * reports onPickUnavailable.
 */
package com.bravinia.imagepicker;

import android.content.Intent;

class GalleryPermissionCallback extends ImagePicker.PermissionCallback {

    final ImagePicker imagePicker;

    GalleryPermissionCallback(ImagePicker imagePicker) {
        // Binds the inner PermissionCallback superclass to this picker.
        imagePicker.super();
        this.imagePicker = imagePicker;
    }

    @Override
    public void onGranted() {
        if (imagePicker.listener != null) {
            imagePicker.listener.onPickStart();
        }
        Intent intent;
        try {
            intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            imagePicker.startIntent(Intent.createChooser(intent, "Select Picture"), ImagePicker.galleryRequest);
        } catch (Exception e) {
            e.printStackTrace();
            if (imagePicker.listener != null) {
                imagePicker.listener.onPickUnavailable();
            }
        }
    }
}
