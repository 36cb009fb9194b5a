/*
 * Concrete game activity that loads the native library named game when the class is initialised
 * and creates the payment object in initGame. It allows one live instance by checking a static
 * weak reference before the base setup runs. It keeps the window in immersive fullscreen,
 * reapplying the flags on each focus gain. The back key is used only for web-view history, and
 * exit ends the whole process.
 */
package com.callenia.main;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.callenia.pay.AppPayment;
import com.callenia.util.GameLog;
import com.tencent.bugly.crashreport.BuglyLog;

import java.lang.ref.WeakReference;

public class MainGameActivity extends BaseGameActivity {

    /**
     * Weak, so this static does not keep a destroyed activity alive; a non-null get() marks an
     * instance as running.
     */
    private static WeakReference<MainGameActivity> weakInstance;
    /**
     * Static, so the display-size check runs once per process, not once per activity.
     */
    static boolean firstFocus = true;
    /**
     * Set only for the non-duplicate instance and never cleared in this class.
     */
    public static MainGameActivity current;
    private boolean pendingResume = false;

    static {
        System.loadLibrary("game");
    }

    public MainGameActivity() {
        super();
    }

    private void hideSystemUi() {
        // The flags include IMMERSIVE_STICKY, which exists from API 19, so older devices skip the
        // call.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Reapplied on every focus gain because the system clears it.
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        return;
    }

    @Override
    public void initGame() {
        // Nothing here keeps a reference to the new object.
        new AppPayment();
    }

    @Override
    public void onGameStart() {
        super.onGameStart();
    }

    @Override
    public void onExit() {
        // exitProcess is posted to the UI thread, so it runs there whatever thread calls onExit.
        this.runOnUiThread(new Runnable() {
            public void run() {
                MainGameActivity.this.exitProcess();
            }
        });
        super.onExit();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

    }

    protected void onCreate(Bundle savedInstanceState) {
        boolean alreadyRunning = false;
        // A second launch while one instance is alive finishes at once with no transition, but
        // super.onCreate still runs, as Android requires.
        if(MainGameActivity.weakInstance != null && MainGameActivity.weakInstance.get() != null) {
            alreadyRunning = true;
            this.finish();
            this.overridePendingTransition(0, 0);
        }
        else {
            MainGameActivity.weakInstance = new WeakReference<MainGameActivity>(this);
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            alreadyRunning = false;
        }

        super.onCreate(savedInstanceState);
        if(!alreadyRunning) {
            current = this;
            this.hideSystemUi();
            GameLog.log("onCreate");
        }

        return;
    }

    protected void onDestroy() {
        super.onDestroy();
        // Cleared only when it points to this activity, so destroying a duplicate leaves the live
        // one registered.
        if(MainGameActivity.weakInstance != null && MainGameActivity.weakInstance.get() == this) {
            MainGameActivity.weakInstance = null;
        }

        GameLog.log("onDestroy");
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // Back is always consumed, so it never closes the activity; it only navigates the web view
        // when possible.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if(this.getCommandBridge().canGoBack()) {
                this.getCommandBridge().goBack();
            }

            handled = true;
        }
        else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    public void onPause() {
        super.onPause();
        GameLog.log("onPause");
    }

    public void onResume() {
        super.onResume();
        GameLog.log("onResume");
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        if(MainGameActivity.firstFocus) {
            MainGameActivity.firstFocus = false;
            WindowManager wm = this.getWindowManager();
            float height = wm.getDefaultDisplay().getHeight();
            float width = wm.getDefaultDisplay().getWidth();
            // The activity asks for landscape, so a display taller than wide at first focus is
            // logged to Bugly.
            if(height > width) {
                BuglyLog.d("_N1_BUGLY_ANDROID_", "wrong display size(" + width + "," + height + ") in Android");
            }
        }

        super.onWindowFocusChanged(hasFocus);
        if(hasFocus) {
            this.hideSystemUi();
        }
    }
}
