/*
 * Runs the scanner activity under Robolectric through granted and denied permissions, the
 * orientation extra, camera frames, album picks, the back key result and parcelling of OrientType.
 * The QrImages helpers reach the activity's camera, feed it frames and write code images.
 */
package com.bravinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.KeyEvent;

import com.bravinia.data.OrientType;
import com.qrcodeandbarcodescaner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CodeScanAutoActivityTest {

    /**
     * Grants only the listed permissions before creation, so an empty list takes the denied path.
     */
    private CodeScanAutoActivity open(OrientType type, String... granted) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(granted);
        // An enum is also Serializable, so the cast picks the Parcelable putExtra overload.
        Intent intent = new Intent(app, CodeScanAutoActivity.class).putExtra(OrientType.TAG, (Parcelable) type);
        return Robolectric.buildActivity(CodeScanAutoActivity.class, intent).setup().get();
    }

    @Test
    public void scannedCodeIsTheResultOnBack() throws Exception {
        CodeScanAutoActivity a = open(OrientType.LandScape, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        // LandScape maps to the landscape screen orientation, and with the camera granted the
        // preview runs right after setup.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        assertTrue(shadowOf(QrImages.camera(a)).isPreviewing());

        // The frame's text has spaces and a newline around it, while the toast and the result
        // carry it trimmed.
        QrImages.frame(QrImages.camera(a), "  code-42\n");
        // Results arrive through the main looper, so it is idled before checking the toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedCustomToast("二维码：code-42", R.id.text));

        // Back finishes the activity with RESULT_OK and the scanned code under EXTRA_QR_CODE.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("code-42", shadowOf(a).getResultIntent().getStringExtra(CodeScanAutoActivity.EXTRA_QR_CODE));
    }

    @Test
    public void albumDecodesPickedImage() throws Exception {
        CodeScanAutoActivity a = open(OrientType.Portrait, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The album button starts a picker for a result, answered with the URI of a PNG encoding
        // "album-1".
        a.findViewById(R.id.get_album).performClick();
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        Uri uri = Uri.fromFile(QrImages.png(a, "album-1"));
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // Album results use a different toast prefix from camera scans.
        assertTrue(ShadowToast.showedCustomToast("code :album-1", R.id.text));
    }

    @Test
    public void deniedCameraShowsTheDeniedList() {
        // With nothing granted no camera opens, and the toast lists both permissions in this
        // order.
        CodeScanAutoActivity a = open(OrientType.Portrait);
        assertNull(QrImages.camera(a));
        assertTrue(ShadowToast.showedCustomToast("权限被拒绝：[" + Manifest.permission.CAMERA + ", "
                + Manifest.permission.READ_EXTERNAL_STORAGE + "]", R.id.text));
        // Tapping the scanner view while denied still opens no camera.
        a.findViewById(R.id.scannerView).performClick();
        assertNull(QrImages.camera(a));
    }

    @Test
    public void noOrientationExtraStillScansOnTap() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        // An unrelated extra and no orientation must not stop creation.
        Intent intent = new Intent(app, CodeScanAutoActivity.class).putExtra("from", "menu");
        CodeScanAutoActivity a = Robolectric.buildActivity(CodeScanAutoActivity.class, intent).setup().get();
        // Tapping the scanner view gives a previewing camera even without the orientation extra.
        a.findViewById(R.id.scannerView).performClick();
        assertTrue(shadowOf(QrImages.camera(a)).isPreviewing());
    }

    @Test
    public void orientTypeParcels() {
        for (OrientType type : OrientType.values()) {
            Parcel p = Parcel.obtain();
            // Each value is written, rewound to position 0 and read back through CREATOR, and must
            // come back equal.
            type.writeToParcel(p, 0);
            p.setDataPosition(0);
            assertEquals(type, OrientType.CREATOR.createFromParcel(p));
            assertEquals(0, type.describeContents());
            p.recycle();
        }
    }
}
