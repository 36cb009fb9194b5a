/*
 * Runs once storage permission is granted. It notifies the listener and, if some app can handle
 * image capture, creates a timestamped output file under my_images in the save directory, stores
 * its path and URI on the picker, grants access to that URI, and starts the camera with
 * cameraRequest. If no app can handle capture, it reports onPickUnavailable instead.
 */
package com.bravinia.imagepicker;

import android.content.Intent;
import android.provider.MediaStore;

import java.io.File;

class CameraPermissionCallback extends ImagePicker.PermissionCallback {

    final ImagePicker imagePicker;

    CameraPermissionCallback(ImagePicker imagePicker) {
        // PermissionCallback is an inner class, so imagePicker.super() binds it to this picker
        // instance.
        imagePicker.super();
        this.imagePicker = imagePicker;
    }

    @Override
    public void onGranted() {
        if (imagePicker.listener != null) {
            imagePicker.listener.onPickStart();
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(imagePicker.activity.getPackageManager()) != null) {
            String tmpPic = "tmp" + System.currentTimeMillis() + ".jpg";
            File sdf = new File(imagePicker.getSaveDirectory(), "my_images");
            if (!sdf.exists()) {
                sdf.mkdir();
            }
            File imageFile = new File(sdf, tmpPic);
            // Both forms are kept: cameraUri is the capture target, and cameraPath is what
            // handleActivityResult decodes afterwards.
            imagePicker.cameraPath = "file:" + imageFile.getAbsolutePath();
            imagePicker.cameraUri = imagePicker.toUri(imageFile);

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imagePicker.cameraUri);
            imagePicker.grantUriPermissions(intent, imagePicker.cameraUri);
            imagePicker.startIntent(intent, ImagePicker.cameraRequest);
        } else if (imagePicker.listener != null) {
            imagePicker.listener.onPickUnavailable();
        }
    }
}
