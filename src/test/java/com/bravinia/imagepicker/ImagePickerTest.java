/*
 * Drives ImagePicker through its gallery and camera flows. A pick request is answered with an
 * image, and the picker writes a 280 px square copy. That copy goes to a crop activity through a
 * content URI, and the crop result is reported to the listener. The listener appends each callback
 * to events, and Host records the URI grants, so a test checks both the order of callbacks and the
 * permissions handed out. AsyncTasks run on the calling thread, so the picker's background work is
 * finished when handleActivityResult returns.
 */
package com.bravinia.imagepicker;

import static com.bravinia.photo.BitmapHelperTest.png;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {
    /**
     * Callback names in arrival order: "start", "unavailable", and "crop " with the success flag.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The file passed with the last crop result.
     */
    private File cropped;
    private Activity activity;
    private ImagePicker picker;

    @Before
    public void setUp() {
        // The picker needs mounted external storage for its temporary files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Background tasks run inline on the calling thread, so no extra waiting is needed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // a fresh process: FileProvider keeps the roots it read in a static cache
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Host, so grantUriPermission calls can be seen.
        activity = Robolectric.buildActivity(Host.class).setup().get();
        picker = new ImagePicker(activity.getPackageName(), activity, new ImagePicker.PickerListener() {
            public void onCropResult(boolean success, File image) {
                events.add("crop " + success);
                cropped = image;
            }

            public void onPickStart() {
                events.add("start");
            }

            public void onPickUnavailable() {
                events.add("unavailable");
            }
        });
    }

    /** Records the URI grants the picker gives, as the system would. */
    public static class Host extends Activity {
        /**
         * Each grant as "package uri flags".
         */
        final List<String> grants = new ArrayList<>();

        @Override
        public void grantUriPermission(String toPackage, Uri uri, int modeFlags) {
            grants.add(toPackage + " " + uri + " " + modeFlags);
        }
    }

    /**
     * Grants both storage permissions; without them the picker shows a tip instead of starting
     * (see deniedStorageShowsTips).
     */
    private void grantStorage() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Returns the crop request after checking it holds the 280 px square copy. */
    private Intent cropStarted() throws Exception {
        // Lets the posted start of the crop activity run.
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImagePicker.cropRequest, crop.requestCode);
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // A content URI rather than a file path, so the crop app reads the copy through the
        // provider.
        assertEquals("content", crop.intent.getData().getScheme());
        // provider streams stay open: closing them needs java.io opened to reflection on JDK 17
        Bitmap scaled = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(crop.intent.getData()));
        // Decoding the shared copy proves the picker scaled it to 280 by 280.
        assertEquals(280, scaled.getWidth());
        assertEquals(280, scaled.getHeight());
        return crop.intent;
    }

    @Test
    public void galleryPickIsScaledCroppedAndReported() throws Exception {
        grantStorage();
        picker.pickFromGallery();
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImagePicker.galleryRequest, pick.requestCode);
        // The URI a gallery would return for the picked image.
        Uri picked = Uri.parse("content://media/external/images/media/3");
        // A 1000 by 500 image, so the 280 square copy has to be scaled and cropped.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, Files.newInputStream(png(1000, 500).toPath()));
        ComponentName cropApp = new ComponentName("com.example.crop", "Crop");
        IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
        filter.addDataType("image/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(cropApp);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(cropApp, filter);
        picker.handleActivityResult(ImagePicker.galleryRequest, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = cropStarted();

        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The crop package is granted both read and write on the output URI, since it must write
        // its result there.
        assertTrue(((Host) activity).grants.contains("com.example.crop " + output + " "
                + (Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION)));
        // Writes one byte so the output file exists when the crop result is handled.
        activity.getContentResolver().openOutputStream(output).write(1);
        // The crop result carries no data; the picker is expected to use the output it chose
        // itself.
        picker.handleActivityResult(ImagePicker.cropRequest, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("start", "crop true"), events);
        assertTrue(cropped.exists());
    }

    @Test
    public void cameraPhotoGoesThroughFileProviderToCrop() throws Exception {
        grantStorage();
        // No camera app is registered yet, so the picker reports "start" and then "unavailable"
        // without starting anything.
        picker.pickFromCamera();
        assertEquals(Arrays.asList("start", "unavailable"), events);

        // A camera app that answers ACTION_IMAGE_CAPTURE, so the second attempt can start it.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Capture";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        picker.pickFromCamera();
        IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImagePicker.cameraRequest, shot.requestCode);
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture output goes through the app's FileProvider, whose authority is the package
        // name plus ".fileprovider".
        assertEquals(activity.getPackageName() + ".fileprovider", output.getAuthority());
        // Writes a 600 by 800 photo where the camera app would.
        Files.copy(png(600, 800).toPath(), activity.getContentResolver().openOutputStream(output));
        picker.handleActivityResult(ImagePicker.cameraRequest, Activity.RESULT_OK, null);
        cropStarted();
    }

    @Test
    public void noCameraAppWithoutListener() {
        grantStorage();
        // With no camera app and no listener, nothing is started and nothing must fail for lack of
        // a callback.
        new ImagePicker(activity.getPackageName(), activity, null).pickFromCamera();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void failedCropIsReported() throws Exception {
        // A file URI to a 400 by 400 image, read directly without the content resolver.
        Intent picked = new Intent().setData(Uri.fromFile(png(400, 400)));
        File temp = new File(Environment.getExternalStorageDirectory(), "temp");
        temp.getParentFile().mkdirs();
        // A plain file named "temp" is put in place first.
        assertTrue(temp.createNewFile()); // the temp copy cannot be written
        picker.handleActivityResult(ImagePicker.galleryRequest, Activity.RESULT_OK, picked);
        shadowOf(Looper.getMainLooper()).idle();
        // A failed copy starts no crop activity and is reported as "crop false".
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(Arrays.asList("crop false"), events);

        temp.delete();
        // With activity checking on, starting an intent nothing resolves fails, as there is no
        // crop app.
        shadowOf(activity.getApplication()).checkActivities(true); // no crop app
        picker.handleActivityResult(ImagePicker.galleryRequest, Activity.RESULT_OK, picked);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("crop false", "crop false"), events);
        // After the failed start, the picker's temporary copy is expected to be deleted.
        assertFalse(ReflectionHelpers.<File>getField(picker, "tempFile").exists());
    }

    @Test
    public void deniedStorageShowsTips() {
        // Without storage permission the pick does not start: no events, only the tip dialog.
        picker.pickFromGallery();
        assertTrue(events.isEmpty());
        assertEquals("相册没有被授权，无法发送和保存照片，请先授权", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // what TedPermission reports when the person denies: one dialog per denied permission
        int shown = ShadowDialog.getShownDialogs().size();
        // Two denied permissions yield two more shown dialogs.
        new PermissionRequestListener(picker, null).onPermissionDenied(Arrays.asList(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertEquals(shown + 2, ShadowDialog.getShownDialogs().size());
        assertEquals("无法拍照发给星云专员，请先授权", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
