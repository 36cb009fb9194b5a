/*
 * Tests the scanner dialog that native command 605 opens on the game activity, by sending the
 * command through JniUtil.callJava and inspecting the newest dialog. A decoded code is expected to
 * reach native as a callCToGetStr 30008 call recorded by NativeCalls, whether it comes from a
 * camera frame fed through QrImages or from a picked album image. Without the camera permission, a
 * tip dialog leads to the app's settings page instead. Setup starts a fresh MainGameActivity and
 * clears NativeCalls, so each test sees only its own calls.
 */
package com.bravinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.callenia.jni.JniUtil;
import com.callenia.main.BaseGameActivity;
import com.callenia.main.MainGameActivity;
import com.qrcodeandbarcodescaner.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;

import libgame.NativeCalls;

/** The scan dialog as the game shows it for command 1938 (605 * 3 + 123). */
@RunWith(RobolectricTestRunner.class)
public class CodeScanDialogTest {
    /**
     * Robolectric's application, used here for permission grants, the package manager and the
     * content resolver shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The running game; its codeScanner field is read by reflection to reach the scanner and the
     * camera it opened.
     */
    private Activity game;

    /**
     * The static instance fields are cleared before the activity is built, then setup() creates,
     * starts and resumes it.
     */
    @Before
    public void startGame() throws Exception {
        // a fresh process: the game sets up its first instance only
        ReflectionHelpers.setStaticField(BaseGameActivity.class, "instance", null);
        ReflectionHelpers.setStaticField(MainGameActivity.class, "weakInstance", null);
        // The package's launch intent, so the activity starts as it would from the home screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        game = Robolectric.buildActivity(MainGameActivity.class, launch).setup().get();
        // Drops calls recorded while the game started.
        NativeCalls.clear();
    }

    /**
     * Sends raw command 605 with empty parameters, then idles the main looper so the posted work
     * that shows the dialog runs before the newest dialog is returned.
     */
    private Dialog showScanner() {
        JniUtil.callJava(605, "");
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void scannedCodeReachesNative() throws Exception {
        // The grant must come before the dialog opens; otherwise the tip from
        // deniedCameraShowsTipWithSettings appears instead of the scanner.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Dialog dialog = showScanner();
        assertTrue(dialog.isShowing());
        // The game's codeScanner object holds its own codeScanner, which owns the open camera; one
        // preview frame encoding "game-7" is delivered through it.
        QrImages.frame(QrImages.camera(ReflectionHelpers.getField(game, "codeScanner")), "game-7");
        // Runs the decode result posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(NativeCalls.all().contains("callCToGetStr 30008 game-7"));
        Object scanner = ReflectionHelpers.getField(game, "codeScanner");
        // Closing the dialog releases the camera, leaving the inner camera field null.
        assertNull(QrImages.camera(scanner));
        // Reopening must open a new camera and start its preview, so the dialog can be used more
        // than once.
        assertTrue(showScanner().isShowing());
        assertTrue(shadowOf(QrImages.camera(scanner)).isPreviewing());
    }

    @Test
    public void albumCodeReachesNative() throws Exception {
        // The album path reads an image from shared storage, so the storage permissions are
        // granted as well.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        showScanner().findViewById(R.id.get_album).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The album button started an activity for result; its intent is needed to answer it.
        IntentForResult pick = shadowOf(game).getNextStartedActivityForResult();
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The content resolver will return a PNG encoding "album-9" for this URI, as a gallery
        // would.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(QrImages.png(app, "album-9")));
        shadowOf(game).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NativeCalls.all().contains("callCToGetStr 30008 album-9"));
    }

    @Test
    public void deniedCameraShowsTipWithSettings() {
        // No permission is granted in this test, so opening the scanner shows the tip rather than
        // the camera.
        showScanner();
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("相机没有被授权，无法拍照与扫描二维码，请先授权", shadowOf(tip).getMessage());
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult settings = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // The settings page is started for result with request code 10.
        assertEquals(10, settings.requestCode);
    }
}
