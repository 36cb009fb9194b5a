/*
 * Base activity on the Cocos2d-x engine that binds itself to JniUtil, overlays a RelativeLayout
 * for web content, and owns a code scanner and the Handler that JniUtil messages arrive on. Setup
 * is done only by an instance created while no other is live; that instance's own onDestroy clears
 * the static instance and commandBridge. MessageHandler turns payment, update and callback
 * messages into JniUtil dispatches or, after decoding, into native calls on the GL thread.
 * Lifecycle events are forwarded to JniUtil's payment handlers and to the scanner.
 */
package com.callenia.main;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.cameraphotodemo.localnotificationfunction.NotificationHelper;
import com.bravinia.CodeScanDialog;
import com.callenia.config.StepCodes;
import com.callenia.config.AppConstants;
import com.callenia.config.SharedState;
import com.callenia.download.ApkUpdater;
import com.callenia.download.WebViewManager;
import com.callenia.jni.JniUtil;
import com.callenia.pay.OrderInfo;
import com.callenia.util.AppUtil;
import com.callenia.util.GameLog;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public abstract class BaseGameActivity extends Cocos2dxActivity implements StepCodes, AppConstants {
    /**
     * Static, so native commands reach it through any instance; it keeps the root layout of the
     * live instance that created it and is dropped when that instance is destroyed.
     */
    protected static WebViewManager commandBridge;
    private RelativeLayout rootLayout;
    /**
     * Set in onCreate and cleared in onDestroy only by the same instance; setOrientation
     * dereferences it, so it needs a live instance.
     */
    static BaseGameActivity instance;
    private CodeScanDialog codeScanner;

    /**
     * Built with the no-argument Handler constructor during construction, so it binds to the
     * looper of the thread that creates the activity, which is the main thread.
     */
    public Handler handler = new MessageHandler();
    // 1 = landscape, 2 = portrait
    private int orientation = 1;
    public BaseGameActivity(){
        super();
    }

    /**
     * Indeterminate and not cancelable, so the user cannot dismiss it; only onCreateDialog uses
     * it.
     */
    private ProgressDialog createProgressDialog(String message) {
        ProgressDialog dialog = new ProgressDialog(this.getContext());
        dialog.setTitle("");
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        return dialog;
    }

    public abstract void initGame();

    /**
     * Stores the mode first, which onConfigurationChanged reads later, then posts the request
     * through runOnGLThread; values other than 1 and 2 only store the mode.
     */
    public static void setOrientation(int orientation){
        instance.orientation = orientation;
        switch(orientation){
            case 1:
                instance.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        BaseGameActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    }
                });
                break;
            case 2:
                instance.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        BaseGameActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    }
                });
                break;
        }
    }

    public void onGameStart() {

    }

    /**
     * Creates the shared bridge lazily around rootLayout; the first caller fixes which layout it
     * uses until the live instance's onDestroy clears it.
     */
    public WebViewManager getCommandBridge() {
        if(BaseGameActivity.commandBridge == null) {
            BaseGameActivity.commandBridge = new WebViewManager(this.rootLayout);
        }

        return BaseGameActivity.commandBridge;
    }

    public void onExit() {

    }

    /**
     * codeScanner is created in onCreate of the live instance; a duplicate finishes there and never
     * reaches these lifecycle forwards.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        this.codeScanner.handleActivityResult(requestCode, resultCode, data);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only landscape is reapplied after a configuration change; portrait depends on the
        // request made in setOrientation.
        if(this.orientation == 1) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup runs only for the live instance (onDestroy clears it, so a relaunch sets up again);
        // a duplicate launched while one lives skips JNI binding, layout and scanner creation.
        if(BaseGameActivity.instance == null) {
            if(this.orientation == 1) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }

            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // finish() only schedules the close, so the setup below still runs after the player
            // libraries fail to load.
            try {
                IjkMediaPlayer.loadLibrariesOnce(null);
                IjkMediaPlayer.native_profileBegin("libijkplayer.so");
            }
            catch(Exception e) {
                this.finish();
            }

            // instance and JniUtil's activity are set before initGame, so code run from initGame
            // can already use them.
            BaseGameActivity.instance = this;

            JniUtil.setActivity(this);
            AppUtil.prefetchUuid();




            this.initGame();

            // Fills the window on top of the engine's content and is the layout given to
            // WebViewManager.
            if(this.rootLayout == null) {
                this.rootLayout = new RelativeLayout(this);
                this.rootLayout.setVisibility(View.VISIBLE);
                this.addContentView(this.rootLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            // A live scan and a decoded image both post the code to the handler, which passes it
            // to native command 90147, that is (90147 - 123) / 3 = 30008; the returned string is
            // ignored, and dismissal does nothing.
            this.codeScanner = new CodeScanDialog(this, new CodeScanDialog.ScanCallback() {
                @Override
                public void onCodeScanned(Dialog dialog, final String code) {
                    handler.post(new Runnable() {
                        public void run() {
                            JniUtil.getNativeString(90147, code);
                        }
                    });
                }

                @Override
                public void onDialogDismissed(Dialog dialog, String code) {
                }

                @Override
                public void onImageDecoded(Dialog dialog, final String code) {
                    handler.post(new Runnable() {
                        public void run() {
                            JniUtil.getNativeString(90147, code);
                        }
                    });
                }
            });
        }
    }

    /**
     * Only DIALOG_SUBMIT_ORDER produces a dialog, a progress spinner showing a submitting-order
     * message; any other id returns null.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case DIALOG_SUBMIT_ORDER: {
                dialog = this.createProgressDialog("提交订单中...");
                break;
            }
        }

        return dialog;
    }

    public void showCodeScanner(){
        // Posts to the handler so the dialog is shown on its thread, whatever thread the command
        // came from.
        handler.post(new Runnable() {
            public void run() {
                codeScanner.showDialog();
                handler.removeCallbacks(this);
            }
        });
    }

    public void onCreateLayout(Cocos2dxGLSurfaceView view, Cocos2dxEditText editText, FrameLayout layout) {
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView view = new Cocos2dxGLSurfaceView(this);
        // 8 bits per colour and alpha channel, a 16-bit depth buffer and no stencil; with the
        // translucent format, the surface keeps an alpha channel.
        view.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        view.setZOrderMediaOverlay(true);

        view.getHolder().setFormat(PixelFormat.TRANSLUCENT);

        return view;
    }

    protected void onDestroy() {
        // Only the live instance clears the statics, so a duplicate that finishes leaves them in
        // place; payment handlers are notified for every instance.
        if(BaseGameActivity.instance == this) {
            BaseGameActivity.instance = null;
            BaseGameActivity.commandBridge = null;
        }
        JniUtil.notifyDestroy();
        super.onDestroy();
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the new launch data.
        this.setIntent(intent);
    }

    protected void onPause() {
        super.onPause();
        JniUtil.notifyPause();
        this.codeScanner.stopScanning();
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        this.codeScanner.handlePermissionResult(requestCode, permissions, grantResults);
    }

    protected void onResume() {
        super.onResume();
        JniUtil.notifyResume();
        this.codeScanner.resumeScanning();
        NotificationHelper.clearBadgeCount(this);
    }

    /**
     * Relaunches the package's launcher activity with CLEAR_TOP, which closes activities above an
     * existing copy in the task instead of stacking another; the current process keeps running.
     */
    public void restartApp() {
        Intent startActivity = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());

        startActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(startActivity);
    }

    /**
     * Stores the values in SharedState's static fields, where any code in the process can read
     * them.
     */
    public void setShareInfo(String orderId, String payload, String result) {
        SharedState.lastOrderId = orderId;
        SharedState.lastPayload = payload;
        SharedState.lastResult = result;

        return;
    }

    /**
     * finish() only requests the close; System.exit then ends the process before the lifecycle
     * completes.
     */
    public void exitProcess() {
        finish();
        System.exit(0);
    }

    /**
     * Payment and update work run on this handler's looper, while native calls are moved to the GL
     * thread.
     */
    class MessageHandler extends Handler {
        MessageHandler() {
            super();
        }

        /**
         * MSG_SHOW_MESSAGE and MSG_DELAYED_MESSAGE re-post as MSG_CALL_NATIVE after 200 ms and
         * 500 ms. MSG_CALL_NATIVE carries {encodedCmd, params}; 18123 decodes to 6000 and 18126 to
         * 6001.
         */
        public void handleMessage(Message message) {
            switch(message.what) {

                case MSG_PAY_ORDER: {
                    // The raw JSON is parsed for its pay type and also passed unchanged to the
                    // chosen payment handler.
                    String orderJson = (String)message.obj;

                    JniUtil.dispatchToListener(new OrderInfo(orderJson).getPayType(), orderJson);
                    break;
                }
                case MSG_SHOW_MESSAGE: {
                    final String text = ((String)message.obj);

                    // The new Handler binds to the current looper, so after 200 ms the re-posted
                    // message returns to this same handler.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            handler.obtainMessage(MSG_CALL_NATIVE, new Object[]{18123,
                                    text}).sendToTarget();
                        }
                    }, 200);
                    break;
                }
                case MSG_UPDATE_APK: {
                    new ApkUpdater(BaseGameActivity.this,(String)message.obj);
                    break;
                }
                case MSG_CALL_NATIVE: {
                    final Object[] data = ((Object[])message.obj);
                    // Example: encoded 18123 becomes 6000; data and cmd are final so the Runnable
                    // can still read them when it runs on the GL thread.
                    final int cmd = (((Integer)data[0]).intValue() - 123) / 3;

                    GameLog.log("java callback cmd " + data[0] + " param " + data[1]);
                    runOnGLThread(new Runnable() {
                        public void run() {
                            JniUtil.callCCMD(cmd, ((String)data[1]));
                        }
                    });

                    break;
                }
                case MSG_DELAYED_MESSAGE: {
                    final String text = ((String)message.obj);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            handler.obtainMessage(MSG_CALL_NATIVE, new Object[]{18126,
                            text}).sendToTarget();
                        }
                    },500);
                   break;
                }
            }
        }
    }
}
