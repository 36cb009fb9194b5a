/*
 * Opens CodeScanAutoActivity in portrait with camera and storage already granted, and prints what
 * a person would see. The output covers the requested orientation, whether the camera preview
 * runs, the latest toast's text and the layout tree. The window is then drawn into
 * target/screens/scanner.png. Nothing is asserted; the printed lines and the image are the result.
 */
package com.bravinia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravinia.data.OrientType;
import com.qrcodeandbarcodescaner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Start of the scanner library example: opens CodeScanAutoActivity in portrait. */
@RunWith(RobolectricTestRunner.class)
public class ScannerExample {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The person taps Allow on the permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The cast selects the Parcelable overload of putExtra for the orientation value.
        Intent intent = new Intent(app, CodeScanAutoActivity.class)
                .putExtra(OrientType.TAG, (Parcelable) OrientType.Portrait);
        // setup() takes the activity through create, start and resume, then a visible layout pass.
        CodeScanAutoActivity activity = Robolectric.buildActivity(CodeScanAutoActivity.class, intent).setup().get();

        int o = activity.getRequestedOrientation();
        // Only the two fixed orientation constants get names; any other value prints as its
        // number.
        System.out.println("CodeScanAutoActivity resumed, orientation: "
                + (o == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? "portrait" : o == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "landscape" : o));
        // The camera is null when none was opened, which prints false instead of failing.
        Camera camera = QrImages.camera(activity);
        System.out.println("camera preview running: " + (camera != null && shadowOf(camera).isPreviewing()));
        // The toast's own view is searched for the R.id.text TextView, so a toast must have been
        // shown during startup.
        View toast = ShadowToast.getLatestToast().getView();
        System.out.println("toast: " + ((TextView) toast.findViewById(R.id.text)).getText());
        // The first child of the content frame is the activity's layout root.
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        print(root.getChildAt(0), "");

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so it matches what setup() measured.
        Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(b));
        // A relative path, resolved against the test run's working directory; mkdirs creates
        // target/screens when missing.
        File png = new File("target/screens/scanner.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png + " (" + b.getWidth() + "x" + b.getHeight() + ")");
    }

    /**
     * Prints one line per view, depth first, with two more spaces of indent per level. Each line
     * gives the class name, the resource entry name when an id is set, quoted text for TextViews,
     * and the laid-out width by height.
     */
    private static void print(View v, String indent) {
        String id = v.getId() == View.NO_ID ? "" : " #" + v.getResources().getResourceEntryName(v.getId());
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text + " " + v.getWidth() + "x" + v.getHeight());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
