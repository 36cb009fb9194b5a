/*
 * Drives a pick-and-crop flow for a host Activity. After storage permission is granted, a callback
 * launches the camera or a gallery chooser. The host then feeds activity results into
 * handleActivityResult. The chosen image is decoded, fitted and centered on a scaleSize square,
 * saved to a temp file, and sent to the system crop action. The crop result deletes the temp file
 * and reports the crop output file to the PickerListener. The fields cameraPath, cameraUri,
 * cropUri, tempFile and cropFile carry state between these asynchronous steps.
 */
package com.bravinia.imagepicker;

import android.support.annotation.NonNull;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.bravinia.photo.DateFormatter;
import com.bravinia.photo.MediaPathResolver;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.telmezo.util.PermissionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.List;

public class ImagePicker {


    /**
     * Request codes for startActivityForResult; the host must forward results carrying these codes
     * to handleActivityResult.
     */
    public static final int galleryRequest = 800;
    public static final int cameraRequest = 801;
    public static final int cropRequest = 802;

    /**
     * Output width and height requested from the crop activity.
     */
    private static final int cropSize = 1024;
    /**
     * Side, in pixels, of the square image written before cropping; it is public and mutable.
     */
    public static int scaleSize = 280;
    /**
     * file: path of the camera output, set by CameraPermissionCallback; after a successful capture
     * it replaces cameraUri so that decoding gets a real path.
     */
    String cameraPath = "";
    /**
     * Capture target handed to the camera. Being non-null also marks that a camera request was
     * started.
     */
    Uri cameraUri;
    /**
     * Where the crop activity writes its output; set by CropTask and also granted in
     * grantUriPermissions once it exists.
     */
    private Uri cropUri;
    /**
     * Pre-crop copy written by CropTask and deleted when the crop result arrives.
     */
    private File tempFile;
    /**
     * Crop output file, reported to the listener on success and on failure alike.
     */
    private File cropFile;
    private final BitmapLoader bitmapLoader = new BitmapLoader();
    /**
     * toUri appends ".fileprovider" to this value to form the FileProvider authority, which must
     * match the provider declared in the manifest.
     */
    private String authority;

    public ImagePicker(String authority, Activity activity, PickerListener listener) {
        this.authority = authority;
        this.activity = activity;
        this.listener = listener;
    }

    Activity activity;

    /**
     * Grants read and write access on uri, and on cropUri once it is set, to every activity that
     * matches the intent. This lets the camera or crop app open files served through this app's
     * FileProvider.
     */
    void grantUriPermissions(Intent intent, Uri uri) {
        List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : list) {
            String packageName = resolveInfo.activityInfo.packageName;
            getActivity().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (cropUri != null) {
                getActivity().grantUriPermission(packageName, cropUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
    }

    private void cropImage(Uri uri) {
        new CropTask(uri).execute();
    }

    /**
     * Decodes and writes the file on a background thread, then launches the crop activity from
     * onPostExecute on the main thread. After a successful write, sourceUri and the shared cropUri
     * point at the saved copy and the new crop output file.
     */
    private class CropTask extends AsyncTask<Void, Void, Void> {
        private Uri sourceUri;
        private int imageHeight = 0;
        private int imageWidth;
        private boolean writeFailed = false;

        public CropTask(Uri sourceUri) {
            this.sourceUri = sourceUri;
        }

        @Override
        protected void onPreExecute() {

        }

        /**
         * 解码大图片，并进行缩放
         */

        protected Void doInBackground(Void... params) {
            // A null decode skips the write and leaves writeFailed false, so onPostExecute still
            // starts the crop with the original sourceUri.
            Bitmap map = bitmapLoader
                    .loadFromUri(activity, sourceUri);
            if (map != null) {
                WeakReference<Bitmap> ref1 = new WeakReference<Bitmap>(map);
                imageWidth = ref1.get().getWidth();
                imageHeight = ref1.get().getHeight();

                String fileName = DateFormatter.format(System
                        .currentTimeMillis(), "yyyy-MM-ddHH_mm_ss");

                try {
                    File sdf = new File(Environment.getExternalStorageDirectory(), "temp");

                    if (!sdf.exists()) {
                        sdf.mkdirs();
                    }
                    // 输出文件,
                    tempFile = new File(sdf, fileName + ".jpg");
                    FileOutputStream out = new FileOutputStream(tempFile
                            .getAbsolutePath());
                    Bitmap tempMap = bitmapLoader.centerCrop(ref1.get(), scaleSize,
                            scaleSize);
                    WeakReference<Bitmap> ref2 = new WeakReference<Bitmap>(
                            tempMap);
                    ref1.clear();
                    // PNG is lossless, so the quality argument of 80 has no effect.
                    ref2.get().compress(Bitmap.CompressFormat.PNG, 80, out);
                    out.flush();
                    out.close();
                    ref2.clear();
                    String tmpPic = "tmp" + System.currentTimeMillis();
                    cropFile = new File(sdf, tmpPic + ".png");
                    // From here on, the crop reads the saved copy instead of the picked file and
                    // writes its output to cropFile through cropUri.
                    sourceUri = toUri(tempFile);
                    cropUri = toUri(cropFile);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Without the temp copy there is nothing to crop; the crop is reported failed.
                    writeFailed = true;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (writeFailed) {
                handleActivityResult(cropRequest, Activity.RESULT_CANCELED, null);
            } else {
                startCrop(result);
            }
        }

        protected void startCrop(Void result) {
            Intent crop = new Intent("com.android.camera.action.CROP");
            crop.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            crop.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            crop.setDataAndType(sourceUri, "image/*");
            crop.putExtra("crop", true);


            if (imageWidth > 0 && imageHeight > 0) {
                crop.putExtra("aspectX", imageWidth);
                crop.putExtra("aspectY", imageWidth);
            } else {
                crop.putExtra("aspectX", 1);
                crop.putExtra("aspectY", 1);
            }
            crop.putExtra("outputX", cropSize);
            crop.putExtra("outputY", cropSize);
            crop.putExtra("scale", false);
            // return-data false asks the crop activity to write to EXTRA_OUTPUT instead of
            // returning a bitmap in the result intent.
            crop.putExtra("return-data", false);
            crop.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
            try {
                // Any failure to grant access or to launch is reported as a cancelled crop, so the
                // listener still receives onCropResult.
                grantUriPermissions(crop, sourceUri);
                startIntent(crop, cropRequest);
            } catch (Exception e) {
                e.printStackTrace();
                handleActivityResult(cropRequest, Activity.RESULT_CANCELED, null);
            }
        }
    }

    private Activity getActivity() {
        if (activity != null) {
            return activity;
        } else {
            return null;
        }
    }


    private void deleteTempFile() {
        if (tempFile != null && tempFile.exists()) {
            tempFile.delete();
        }
    }

    /**
     * 将文件转换为 Uri，7.0 及以上通过 FileProvider 提供
     */
    public Uri toUri(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(activity, authority + ".fileprovider", file);
        } else {
            return Uri.fromFile(file);
        }
    }

    public void pickFromGallery() {
        requestPermission(new GalleryPermissionCallback(this));
    }

    /**
     * Dispatches on the request code. A successful camera result crops the captured file. A
     * successful gallery result resolves the returned content to a file path and crops that. Any
     * crop result deletes the temp file and reports success or failure along with cropFile.
     * Cancelled camera or gallery results produce no callback.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == cameraRequest && cameraUri != null) {
            if (resultCode == Activity.RESULT_OK && cameraUri != null) {
                // The camera wrote through cameraUri, but the file: path is parsed back so that
                // BitmapLoader.loadFromUri can read it with getPath().
                cameraUri = Uri.parse(cameraPath);
                cropImage(cameraUri);
            }
        } else if (requestCode == galleryRequest && data != null
                && data.getData() != null) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getData() != null) {

                    MediaPathResolver.PathInfo getter = MediaPathResolver.getInstance()
                            .resolve(this.activity, data.getData());
                    // The resolved path is wrapped as a file: URI for the same getPath() lookup.
                    cropImage(Uri.fromFile(new File(getter.path)));

                }
            }
        } else if (requestCode == cropRequest) {
            if (resultCode == Activity.RESULT_OK) {
                deleteTempFile();
                if (listener != null) {
                    listener.onCropResult(true, cropFile);
                }

            } else {
                deleteTempFile();
                if (listener != null) {
                    listener.onCropResult(false, cropFile);
                }

            }
        }
    }

    /**
     * For hosts that forward only successful results; it always passes RESULT_OK.
     */
    public void onActivityResult(int requestCode, Intent data) {
        this.handleActivityResult(requestCode, Activity.RESULT_OK, data);
    }

    /**
     * Results come back to the host activity, not to this class, so the host must call
     * handleActivityResult.
     */
    public void startIntent(Intent intent, int code) {
        this.getActivity().startActivityForResult(intent, code);
    }

    /**
     * 获取存储图片的文件位置
     */
    public String getSaveDirectory() {
        File saveDir;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            saveDir = this.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        } else {
            saveDir = this.activity.getFilesDir();
        }
        return saveDir != null ? saveDir.getPath() : "";
    }

    /**
     * When checkPermissions returns true, TedPermission requests storage read and write and routes
     * the outcome to PermissionRequestListener, which runs the callback's onGranted on a grant.
     * Otherwise only a tip is shown and the callback never runs.
     */
    public void requestPermission(@NonNull final PermissionCallback listener) {
        if (PermissionUtils.checkPermissions(activity, PermissionUtils.STORAGE_PERMISSIONS)) {
            TedPermission.with(activity)
                    .setPermissionListener(new PermissionRequestListener(this, listener))
                    .setPermissions(permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE)
                    .check();
        } else {
            PermissionUtils.showPermissionTip(activity, PermissionUtils.STORAGE_PERMISSIONS);
        }
    }

    /**
     * May be null; every call site checks it before calling it.
     */
    PickerListener listener;

    /**
     * onPickStart fires after permission is granted and before an intent launches.
     * onPickUnavailable fires when no camera app exists or the gallery chooser fails to start.
     * onCropResult ends a crop with its output file.
     */
    public interface PickerListener {
        public void onCropResult(boolean success, File image);

        public void onPickStart();

        public void onPickUnavailable();
    }

    /**
     * Adapts the permission library listener: a grant runs onGranted, and denial is ignored
     * here.
     */
    abstract class PermissionCallback implements PermissionListener {

        abstract public void onGranted();

        @Override
        public void onPermissionGranted() {
            onGranted();
        }

        @Override
        public void onPermissionDenied(List<String> list) {
        }
    }

    /**
     * Uses the same storage-permission request as the gallery, and the camera launches once that
     * permission is granted.
     */
    public void pickFromCamera() {
        requestPermission(new CameraPermissionCallback(this));
    }


}
