/*
 * Shows a full-screen camera scanner that reads every barcode format from the back camera and
 * hands the latest decoded value back to the caller under EXTRA_QR_CODE, with RESULT_OK. onCreate
 * builds the views, the scanner and the click listeners, then calls restartScanning, which asks
 * for camera and storage permission in one request. A grant applies the orientation passed in the
 * intent and starts the preview. The permissionGranted and denialShown flags gate every camera and
 * album action, and once a denial has been shown no further request is made. Closing goes through
 * the overridden finish, which stores the result first.
 */
package com.bravinia;

import android.support.annotation.NonNull;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.budiyev.android.codescanner.AutoFocusMode;
import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.budiyev.android.codescanner.ErrorCallback;
import com.budiyev.android.codescanner.ScanMode;
import chat.ccsdk.com.chat.utils.ThrottledClickListener;
import com.bravinia.photo.ImagePicker;
import com.bravinia.data.OrientType;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.qrcodeandbarcodescaner.R;

import java.io.File;
import java.util.List;

public class CodeScanAutoActivity extends FragmentActivity {
    public static final String TAG = CodeScanAutoActivity.class.getSimpleName();

    private CodeScannerView scannerView;
    private TextView backButton;
    private TextView albumButton;
    private ImageView scanImage;

    private CodeScanner codeScanner;
    private ImagePicker albumPicker;

    /**
     * Set from the device's autofocus feature in initScanner; autofocus is enabled on the scanner
     * whatever its value.
     */
    private boolean hasAutoFocus = false;

    public static final int REQUEST_CODE = 109;
    /**
     * Key under which the decoded and formatted value is placed in the result intent.
     */
    public static final String EXTRA_QR_CODE = "QrCode";


    /**
     * True only after the permission listener reports a grant; the preview, the album and
     * activity-result forwarding all wait on it.
     */
    private boolean permissionGranted = false;
    /**
     * Set on the first denial; from then on requestCameraPermission does nothing, so no request is
     * made after a denial in this activity instance.
     */
    private boolean denialShown = false;
    /**
     * Created during construction on the main thread, so runnables posted from scanner callbacks
     * run where views and toasts may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Kept so showToast can cancel the previous message before showing a new one.
     */
    private Toast toast = null;
    /**
     * Stays null until applyOrientation reads the intent extra; onResume treats non-null as the
     * sign that scanning was set up.
     */
    private OrientType orientType = null;
    /**
     * Reused for every decode, and each scan overwrites the same key, so the caller gets only the
     * latest value, or an intent with no extras if nothing was scanned.
     */
    private final Intent resultIntent = new Intent();
    private final Bundle resultBundle = new Bundle();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrcode_scan_auto);
        initViews();
        initScanner();
        initListeners();
        // Asks for permission and, once it is granted, applies the orientation and starts the
        // preview.
        restartScanning();
        showToast(getResources().getString(R.string.scan_warning));
    }


    private void initViews() {
        scannerView = findViewById(R.id.scannerView);
        backButton = findViewById(R.id.back);
        albumButton = findViewById(R.id.get_album);
        scanImage = findViewById(R.id.scanner);
        // Posted so it runs after layout, when getHeight returns the laid-out height that the
        // animation starts from.
        scanImage.post(new Runnable() {
            @Override
            public void run() {
                scanImage.measure(0, 0);

                // Scrolls the image content from its full height back to its current scroll, for
                // example from 600 to 0 for a 600 px view, over 3 seconds and repeating forever,
                // while the alpha animation fades it in over the same period, which gives a
                // repeating sweep.
                ObjectAnimator translate = ObjectAnimator.ofInt(scanImage, "scrollY",
                        scanImage.getHeight(), scanImage.getScrollY()).setDuration(3000);
                translate.setRepeatCount(ValueAnimator.INFINITE);
                translate.setInterpolator(new AccelerateDecelerateInterpolator());
                ObjectAnimator alpha = ObjectAnimator.ofFloat(scanImage, View.ALPHA, 0.0f, 1.0f);
                alpha.setRepeatCount(ValueAnimator.INFINITE);
                alpha.setDuration(3000);
                alpha.setInterpolator(new LinearInterpolator());
                AnimatorSet set = new AnimatorSet();
                set.play(translate).with(alpha);
                set.start();
                scanImage.removeCallbacks(this);
            }
        });
    }

    private void initListeners() {
        scannerView.setOnClickListener(clickHandler);
        backButton.setOnClickListener(clickHandler);
        albumButton.setOnClickListener(clickHandler);
    }


    private void initScanner() {
        // A picked album image is only shown as a toast; it does not reach the result intent.
        albumPicker = new ImagePicker(this, new ImagePicker.PickListener() {
            @Override
            public void onPickCanceled() {

            }

            @Override
            public void onPicked(boolean isSelected, @Nullable File file, @Nullable String url) {
                showToast("code :" + url);
            }
        });
        PackageManager pm = getPackageManager();
        hasAutoFocus = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
        codeScanner = new CodeScanner(this, scannerView);
        codeScanner.setCamera(CodeScanner.CAMERA_BACK);
        codeScanner.setFormats(CodeScanner.ALL_FORMATS);
        codeScanner.setAutoFocusMode(AutoFocusMode.SAFE);
        // In single-scan mode a new scan is started by tapping the scanner view, which calls
        // startPreview.
        codeScanner.setScanMode(ScanMode.SINGLE);
        codeScanner.setAutoFocusEnabled(true);
        codeScanner.setDecodeCallback(new DecodeCallback() {
            @Override
            public void onDecoded(@NonNull final Result result) {
                // The work is posted to the main-thread handler because it updates the shared
                // result intent and shows a toast.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The raw text goes through ImagePicker.formatCode before it is stored and
                        // shown.
                        final String value = ImagePicker.formatCode(result.getText());
                        resultBundle.putString(EXTRA_QR_CODE, value);
                        resultIntent.putExtras(resultBundle);
                        showToast(getResources().getString(R.string.code_prefix) + value);
                        handler.removeCallbacks(this);
                    }
                });
            }
        });
        codeScanner.setErrorCallback(new ErrorCallback() {
            @Override
            public void onError(@NonNull final Exception e) {
                // Camera errors are shown only once permission is held, so failures while the
                // camera is not permitted stay silent.
                if (permissionGranted) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showToast("" + e.getMessage());
                            handler.removeCallbacks(this);
                        }
                    });
                }
            }
        });
    }

    /**
     * Back releases the camera and finishes, which stores the result; a tap on the preview
     * restarts it; the album button opens the picker. The last two fall back to a permission
     * request.
     */
    private final ThrottledClickListener clickHandler = new ThrottledClickListener() {
        @Override
        public void onSingleClick(View v) {
            final int id = v.getId();
            if (id == R.id.back) {
                codeScanner.releaseResources();
                finish();
            } else if (id == R.id.scannerView) {
                startPreview();
            } else if (id == R.id.get_album) {
                openAlbum();
            }
        }
    };

    private boolean hasFlashFeature() {
        PackageManager packageManager = getApplicationContext().getPackageManager();
        return packageManager != null && packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    @SuppressLint("CheckResult")
    private void requestCameraPermission() {
        if (!denialShown) {
            // CAMERA and READ_EXTERNAL_STORAGE are requested together, so the one grant flag
            // covers both camera and album use.
            TedPermission.with(this)
                    .setPermissionListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            permissionGranted = true;
                            // Applying the orientation also starts the preview, but only when the
                            // intent carries an OrientType.
                            applyOrientation();
                        }

                        @Override
                        public void onPermissionDenied(final List<String> deniedPermissions) {
                            permissionGranted = false;
                            // The toast lists the denied permissions and appears only for the
                            // first denial.
                            if (!denialShown) {
                                showToast(getResources().getString(R.string.permission_denied) + deniedPermissions.toString());
                            }
                            denialShown = true;
                        }
                    }).setPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE).check();
        }
    }

    private void applyOrientation() {
        // Without the extra nothing happens here, orientType stays null, and the preview starts
        // only when the user taps the scanner view.
        if (getIntent() != null && getIntent().hasExtra(OrientType.TAG)) {
            orientType = getIntent().getParcelableExtra(OrientType.TAG);
            Log.d(TAG, "setOrientation orientType " + orientType.name());
            // Any other value leaves the requested orientation unchanged but still starts the
            // preview.
            switch (orientType) {
                case Portrait:
                    setPortrait();
                    break;
                case LandScape:
                    setLandscape();
                    break;
            }
            startPreview();
        }
    }

    /**
     * Sets RESULT_OK with the accumulated result intent, then calls the superclass finish so the
     * overridden finish is not entered again.
     */
    private void exitScanner() {
        setResultOk();
        super.finish();
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, 40 dp gives 110 + 0.5 = 110.5, which is
     * truncated to 110 px.
     */
    public int dpToPx(final float dp) {
        return (int) (getResources().getDisplayMetrics().density * dp + 0.5f);
    }

    public void setLandscape() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }


    /**
     * Cancels the previous toast so only the latest message is visible, then inflates a custom
     * layout and shows it for the long duration, 40 dp above the bottom.
     */
    protected void showToast(final String message) {
        if (toast != null) {
            toast.cancel();
        }

        View view = getLayoutInflater().inflate(R.layout.toast_warning, null);

        TextView text = view.findViewById(R.id.text);
        // Concatenating with an empty string turns a null message into the text null instead of
        // passing null to setText.
        text.setText("" + message);

        toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.BOTTOM, 0, dpToPx(40));
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(view);
        toast.show();
    }

    public void setPortrait() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Without permission this asks for it instead; after a denial has been shown that request does
     * nothing, so the preview does not start.
     */
    public void startPreview() {
        Log.d(TAG, "startPreview orientType " + orientType);
        Log.d(TAG, "startPreview mPermissionGranted " + permissionGranted);
        if (permissionGranted) {
            codeScanner.startPreview();
        } else {
            requestCameraPermission();
        }
    }

    /**
     * When permission is held, reapplies the orientation, which also restarts the preview.
     */
    public void restartScanning() {
        if (permissionGranted) {
            applyOrientation();
        } else {
            requestCameraPermission();
        }
    }

    /**
     * Uses the camera flag because storage permission was requested in the same call.
     */
    public void openAlbum() {
        if (permissionGranted) {
            albumPicker.pickImage();
        } else {
            requestCameraPermission();
        }
    }

    public void setResultOk() {
        setResult(Activity.RESULT_OK, resultIntent);
    }

    /**
     * Routes each finish call, including the back button and the back key, through exitScanner so
     * the caller receives RESULT_OK with resultIntent.
     */
    @Override
    public void finish() {
        exitScanner();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Picker results are forwarded only after permission was granted.
        if (permissionGranted) {
            albumPicker.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged orientType " + orientType);
        // When the activity is told of a configuration change, such as the rotation requested in
        // applyOrientation, the preview is restarted, or permission is asked for if it is missing.
        startPreview();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the back key the result is set and the activity finishes, and the event is still
        // passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK || event.getAction() == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        // The camera is freed whenever the activity leaves the foreground; onResume starts it
        // again.
        codeScanner.releaseResources();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // orientType is set only by applyOrientation after a grant, so the preview is resumed only
        // when scanning had been configured.
        if (null != orientType) {
            startPreview();
        }
    }
}
