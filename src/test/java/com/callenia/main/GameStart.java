/*
 * Starts the app's launcher activity under Robolectric in landscape, prints its lifecycle stage,
 * requested orientation, system UI flags and the view tree under the content frame, then draws the
 * whole decor view into a PNG under target/screens. The launcher class is looked up from the
 * package manager rather than named, so the test follows the manifest. The recursive print helper
 * turns each view into one indented line.
 */
package com.callenia.main;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** Start of the game: opens the launcher activity, resumed, and shows what is on screen. */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

    @Test
    public void start() throws Exception {
        // the device turns to the landscape the manifest asks for
        RuntimeEnvironment.setQualifiers("+land");
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
        // and the next line would then fail with a NullPointerException.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start, postCreate, resume and visible, so the printed stage should
        // read RESUMED and the decor should already be laid out with a real size.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        System.out.println("activity: " + activity.getClass().getName() + " "
                + ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));
        View decor = activity.getWindow().getDecorView();
        ViewGroup content = decor.findViewById(android.R.id.content);
        System.out.println("requested orientation: " + activity.getRequestedOrientation()
                + ", system ui: " + decor.getSystemUiVisibility());
        System.out.print("Cocos2d-x frame: ");
        // Child 0 of the content frame is taken as the Cocos2d-x frame and child 1 as the root
        // layout. With fewer children getChildAt returns null and print throws.
        print(content.getChildAt(0), "");
        System.out.print("root layout: ");
        print(content.getChildAt(1), "");

        // createBitmap rejects a zero width or height, so this line depends on setup() having
        // measured the decor.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/game.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screens/game.png (" + decor.getWidth() + "x" + decor.getHeight() + ")");
    }

    /**
     * Prints one line per view and recurses depth-first into each ViewGroup, adding two spaces of
     * indent per level. "hidden" covers both INVISIBLE and GONE.
     */
    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight()
                + (view.getVisibility() == View.VISIBLE ? "" : " hidden"));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
