/*
 * Checks PermissionUtils against grants made through Robolectric's application shadow. It covers
 * the device rule in AppSettingsHelper.needsManualCheck, which switches the checks to a manual
 * path. It also checks which text showPermissionTip puts in its alert dialog, judged by the order
 * of the permissions passed in.
 */
package com.telmezo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {
    /**
     * A new activity is built for each test method, because JUnit creates a fresh instance of the
     * class per test.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void checksFollowTheGrants() {
        // Robolectric's default manufacturer and SDK level do not trigger the manual path, so the
        // checks below follow the shadow's grants.
        assertFalse(AppSettingsHelper.needsManualCheck());
        assertFalse(PermissionUtils.checkPermissions(activity, PermissionUtils.CAMERA_AND_STORAGE_PERMISSIONS));
        shadowOf(activity.getApplication()).grantPermissions(PermissionUtils.STORAGE_PERMISSIONS);
        assertTrue(PermissionUtils.checkPermissions(activity, PermissionUtils.STORAGE_PERMISSIONS));
        // Granting storage passes the storage list, but the combined list still fails while CAMERA
        // is not granted.
        assertFalse(PermissionUtils.checkPermissions(activity, PermissionUtils.CAMERA_AND_STORAGE_PERMISSIONS));
        // checkCameraPermission takes no context and returns true here even though CAMERA was
        // never granted.
        assertTrue(PermissionUtils.checkCameraPermission());
    }

    @Test
    public void manualCheckLooksPastTheCamera() {
        // A Xiaomi device at SDK level 22 is the case the next assertion expects to need the
        // manual check.
        ShadowBuild.setManufacturer("Xiaomi");
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            assertTrue(AppSettingsHelper.needsManualCheck());
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            // With only CAMERA granted the combined check still fails, so the manual path does not
            // stop at the camera but also requires storage.
            assertFalse(PermissionUtils.checkPermissions(activity, PermissionUtils.CAMERA_AND_STORAGE_PERMISSIONS));
        } finally {
            // SDK_INT is a static field that later tests read, so it is put back even when an
            // assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void tipIsForTheFirstCameraOrStoragePermission() {
        // INTERNET is neither camera nor storage and is passed over. WRITE_EXTERNAL_STORAGE comes
        // before CAMERA, so the album message is chosen.
        PermissionUtils.showPermissionTip(activity, Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Every call shows its own dialog, and the shown-dialog count keeps growing across calls.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("相册没有被授权，无法发送和保存照片，请先授权",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Here CAMERA comes first, so the second dialog carries the camera message even though a
        // storage permission follows.
        PermissionUtils.showPermissionTip(activity, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals("相机没有被授权，无法拍照与扫描二维码，请先授权",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
