/*
 * Wraps the scanner layout in a full-screen dialog shown over a host activity and reports results
 * to a ScanCallback instead of returning an activity result. The constructor inflates the layout
 * and wires up the views, scanner, listeners and dialog. showDialog then asks for camera
 * permission if needed and shows the dialog once it is granted. A decoded code goes to
 * onCodeScanned and closes the dialog, an album pick goes to onImageDecoded, and every dismissal
 * releases the camera, clears the camera flag and calls onDialogDismissed. The host must forward
 * its activity results and permission results to handleActivityResult and handlePermissionResult.
 */
package com.bravinia;

import android.support.annotation.NonNull;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.bravinia.photo.CameraPhotoManager;
import chat.ccsdk.com.chat.utils.ThrottledClickListener;
import com.bravinia.photo.ImagePicker;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.telmezo.util.AppSettingsHelper;
import com.telmezo.util.PermissionUtils;
import com.qrcodeandbarcodescaner.R;

import java.io.File;
import java.util.List;

public class CodeScanDialog {
    public static final String TAG = CodeScanDialog.class.getSimpleName();
    private Activity activity;
    private ScanCallback callback;
    private Dialog dialog;
    private View contentView;
    /**
     * Reused by every initDialog call to make the window fill the screen.
     */
    private final WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams();

    private CodeScannerView scannerView;
    private TextView backView;
    private TextView albumView;
    private ImageView scanImage;

    private CodeScanner codeScanner;
    private ImagePicker albumPicker;

    private boolean hasAutoFocus = false;

    private CameraPhotoManager permissionHelper;
    /**
     * Camera permission flag; set in requestPermissions, cleared on each dismissal and after
     * returning from the app settings screen.
     */
    private boolean permissionGranted = false;
    /**
     * Storage permission flag for the album; unlike the camera flag, it survives a dismissal.
     */
    private boolean storagePermissionGranted = false;
    private final Handler handler = new Handler();
    private Toast toast = null;
    /**
     * Latest decoded text, empty until the first scan and never reset, so onDialogDismissed can
     * receive a value from an earlier showing.
     */
    private String scannedText = "";

    /**
     * Receiver on the host's side; the Dialog passed to each method is this object's dialog.
     */
    public interface ScanCallback {
        void onCodeScanned(Dialog dialog, String urlString);

        void onImageDecoded(Dialog dialog, String urlString);

        void onDialogDismissed(Dialog dialog, String scannedText);
    }

    /**
     * Builds the view tree, the scanner and the dialog at once; nothing is shown until showDialog
     * is called.
     */
    public CodeScanDialog(Activity activity, @NonNull ScanCallback callback) {
        this.activity = activity;
        this.callback = callback;
        initContentView();
    }

    @SuppressLint("CheckResult")
    private void requestPermissions(final String... permissions) {
        // Both checks must pass before the request goes through; if either fails, only the
        // PermissionUtils tip is shown and no request is made.
        boolean notDenied = PermissionUtils.checkPermissions(activity, permissions) &&
                TedPermission.isGranted(activity, permissions);
        Log.d(TAG, "checkPermissions notDenied...." + notDenied);
        if (notDenied) {

            // The kind of request is told apart by argument count: a length equal to
            // STORAGE_PERMISSIONS means storage and a length of one means camera. The flags are
            // set here before the TedPermission check runs.
            if (permissions.length == PermissionUtils.STORAGE_PERMISSIONS.length) {
                storagePermissionGranted = true;
            }
            if (permissions.length == 1) {
                permissionGranted = true;
            }

            // The listener repeats the flag updates and then acts: a storage grant opens the
            // picker, and a camera grant starts the preview and shows the dialog if it can be
            // shown.
            TedPermission.with(activity)
                    .setPermissionListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            Log.d(TAG, "onPermissionGranted  ");
                            if (permissions.length == PermissionUtils.STORAGE_PERMISSIONS.length) {
                                storagePermissionGranted = true;
                                albumPicker.pickImage();
                            }
                            if (permissions.length == 1 && permissions[0].equals(Manifest.permission.CAMERA)) {
                                permissionGranted = true;
                                // When the dialog cannot be shown, for example because it is
                                // already visible or the activity is finishing, only the preview
                                // is restarted.
                                if (canShowDialog(dialog)) {
                                    startPreview();
                                    dialog.show();
                                } else {
                                    startPreview();
                                }
                            }
                        }

                        @Override
                        public void onPermissionDenied(final List<String> deniedPermissions) {
                            Log.d(TAG, "onPermissionDenied  ");
                            // The denied list is matched by size in the same way as the request
                            // arguments.
                            if (deniedPermissions.size() == PermissionUtils.STORAGE_PERMISSIONS.length) {
                                storagePermissionGranted = false;
                            }
                            if (deniedPermissions.size() == 1) {
                                permissionGranted = false;
                            }
                            PermissionUtils.showPermissionTip(activity, deniedPermissions.toArray(new String[deniedPermissions.size()]));
                        }
                    }).setPermissions(permissions).check();
        } else {
            PermissionUtils.showPermissionTip(activity, permissions);
        }
    }

    /**
     * Order matters: the views must exist before the scanner binds to scannerView and before
     * listeners are attached, and the dialog takes the inflated contentView last.
     */
    private void initContentView() {
        contentView = LayoutInflater.from(activity).inflate(R.layout.qrcode_scan_auto, null);
        initViews();
        initScanner();
        initListeners();
        initDialog();
        permissionHelper = new CameraPhotoManager(activity);
    }

    /**
     * Runs from the constructor and again from each showDialog. The dialog is created only once,
     * and later calls reapply the window settings, the dismiss listener and the content view to
     * the same instance.
     */
    private void initDialog() {

        if (null == dialog) {
            dialog = new Dialog(activity, R.style.DialogAnimation);
        }

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Touches outside do not close it, but the back key cancels it, and that also runs the
        // dismiss listener.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The album closes the dialog before its result comes, so storage stays granted.
                permissionGranted = false;
                // The next showDialog asks for the camera again and restarts the preview.
                codeScanner.releaseResources();

                // Reports the last decoded text, or an empty string if nothing was ever scanned.
                if (callback != null) {
                    callback.onDialogDismissed(CodeScanDialog.this.dialog, scannedText);
                }
            }
        });

        // Starts from the window's current attributes, then forces full-screen width and height
        // and a screenBrightness of 1.0, the maximum, before applying them.
        mLayoutParams.copyFrom(dialog.getWindow().getAttributes());
        mLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        mLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        mLayoutParams.gravity = Gravity.CENTER;
        mLayoutParams.screenBrightness = 1.0f;
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().setAttributes(mLayoutParams);
        dialog.setContentView(contentView);
    }

    private void initViews() {
        scannerView = contentView.findViewById(R.id.scannerView);
        backView = contentView.findViewById(R.id.back);
        albumView = contentView.findViewById(R.id.get_album);
        scanImage = contentView.findViewById(R.id.scanner);
        // Posted so it runs after layout and reads the laid-out height.
        scanImage.post(new Runnable() {
            @Override
            public void run() {
                scanImage.measure(0, 0);
                // Scrolls the image from its height down to its current scroll and fades it from
                // transparent to opaque, both over 3 seconds and repeating without end.
                ObjectAnimator translate = ObjectAnimator.ofInt(scanImage, "scrollY",
                        scanImage.getHeight(), scanImage.getScrollY()).setDuration(3000);
                translate.setRepeatCount(ValueAnimator.INFINITE);
                translate.setInterpolator(new AccelerateDecelerateInterpolator());
                ObjectAnimator alpha = ObjectAnimator.ofFloat(scanImage, View.ALPHA, 0.0f, 1.0f);
                alpha.setRepeatCount(ValueAnimator.INFINITE);
                alpha.setDuration(3000);
                alpha.setInterpolator(new LinearInterpolator());
                AnimatorSet as = new AnimatorSet();
                as.play(translate).with(alpha);
                as.start();
                scanImage.removeCallbacks(this);
            }
        });
    }

    private void initListeners() {
        scannerView.setOnClickListener(clickHandler);
        backView.setOnClickListener(clickHandler);
        albumView.setOnClickListener(clickHandler);
    }

    private void initScanner() {
        // Album results are not decoded here; the picker's url is handed straight to
        // onImageDecoded.
        albumPicker = new ImagePicker(activity, new ImagePicker.PickListener() {
            @Override
            public void onPickCanceled() {
            }

            @Override
            public void onPicked(boolean isSelected, File file, String url) {
                if (callback != null) {
                    callback.onImageDecoded(dialog, url);
                }
            }
        });
        PackageManager pm = activity.getPackageManager();
        hasAutoFocus = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
        codeScanner = new CodeScanner(activity, scannerView);
        codeScanner.setCamera(CodeScanner.CAMERA_BACK);
        codeScanner.setFormats(CodeScanner.ALL_FORMATS);
        codeScanner.setAutoFocusMode(AutoFocusMode.SAFE);
        codeScanner.setScanMode(ScanMode.SINGLE);
        codeScanner.setAutoFocusEnabled(true);
        // The result is handled on the main handler because it touches scannedText, the callback
        // and the dialog.
        codeScanner.setDecodeCallback(new DecodeCallback() {
            @Override
            public void onDecoded(@NonNull final Result result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        scannedText = result.getText();
                        if (callback != null) {
                            callback.onCodeScanned(dialog, scannedText);
                        }
                        // Dismissing releases the camera through the dismiss listener, so another
                        // scan needs showDialog again.
                        dismissDialog();
                        handler.removeCallbacks(this);
                    }
                });
            }
        });
        codeScanner.setErrorCallback(new ErrorCallback() {
            @Override
            public void onError(@NonNull final Exception e) {
                // Errors are shown as a toast only while the camera permission is held.
                if (permissionGranted) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            toast = Toast.makeText(activity, "" + e.getMessage(), Toast.LENGTH_LONG);
                            toast.show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Back releases the camera and closes; a tap on the preview restarts scanning; the album
     * button starts the picker or the storage request and closes the dialog at once.
     */
    private final ThrottledClickListener clickHandler = new ThrottledClickListener() {
        @Override
        public void onSingleClick(View v) {
            int id = v.getId();
            if (id == R.id.back) {
                codeScanner.releaseResources();
                dismissDialog();
            } else if (id == R.id.scannerView) {
                startPreview();
            } else if (id == R.id.get_album) {
                openAlbum();
                dismissDialog();
            }
        }
    };

    private boolean hasFlashFeature() {
        PackageManager packageManager = activity.getApplicationContext().getPackageManager();
        return packageManager != null && packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public int dpToPx(final float dp) {
        return (int) (activity.getResources().getDisplayMetrics().density * dp + 0.5f);
    }

    /**
     * Frees the camera without dismissing; resumeScanning or startPreview brings it back.
     */
    public void stopScanning() {
        codeScanner.releaseResources();
    }

    /**
     * Picker results are forwarded only when the storage flag is set. Returning from the app
     * settings screen clears both flags and closes the dialog, so the next use checks permissions
     * again.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (storagePermissionGranted) {
            albumPicker.onActivityResult(requestCode, resultCode, data);
        }
        Log.d(TAG, "onActivityResult requestCode " + requestCode);
        if (requestCode == AppSettingsHelper.REQUEST_SETTINGS) {
            permissionGranted = false;
            storagePermissionGranted = false;
            dismissDialog();
        }
    }

    /**
     * Stops at the first permission that is not granted and shows the tip for the whole requested
     * array. Neither flag is changed here; requestPermissions sets them itself.
     */
    public void handlePermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean granted = true;

        for (int i = 0, len = permissions.length; i < len; i++) {
            Log.d(TAG, "onRequestPermissionsResult each permissions " + permissions[i]);
            Log.d(TAG, "onRequestPermissionsResult each grantResults " + grantResults[i]);
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "onRequestPermissionsResult permissions " + permissions[i]);
                Log.d(TAG, "onRequestPermissionsResult grantResults " + grantResults[i]);
                // Permission Denied
                granted = false;
                break;
            }
        }
        if (!granted) {
            PermissionUtils.showPermissionTip(activity, permissions);
        }
    }

    /**
     * False when the activity is missing or finishing, when the dialog is null, or when it is
     * already showing.
     */
    public boolean canShowDialog(Dialog mDialog) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        return mDialog != null && !mDialog.isShowing();
    }

    /**
     * Meant for the host's resume path: restarts the camera only if permission is held and the
     * dialog is visible, so a hidden dialog keeps the camera released.
     */
    public void resumeScanning() {
        if (permissionGranted && isDialogShowing()) {
            codeScanner.startPreview();
        }
    }

    /**
     * Without camera permission it asks for it, and the grant listener then starts the preview
     * itself.
     */
    public void startPreview() {
        Log.d(TAG, "startPreview mPermissionGranted " + permissionGranted);
        if (permissionGranted) {
            codeScanner.startPreview();
        } else {
            requestPermissions(Manifest.permission.CAMERA);
        }
    }

    /**
     * Checks the storage flag; if it is missing, the grant listener opens the picker after the
     * request.
     */
    public void openAlbum() {
        if (storagePermissionGranted) {
            albumPicker.pickImage();
        } else {
            requestPermissions(PermissionUtils.STORAGE_PERMISSIONS);
        }
    }

    /**
     * Returns the dialog even when nothing was shown. With permission it starts the preview and
     * shows the dialog; without it, the grant listener of the camera request shows it later.
     */
    public Dialog showDialog() {
        if (canShowDialog(dialog)) {
            initDialog();
            if (permissionGranted) {
                startPreview();
                dialog.show();
            } else {
                requestPermissions(Manifest.permission.CAMERA);
            }
        }
        return dialog;
    }

    /**
     * The dialog is created in the constructor, so it is not null here.
     */
    public boolean isDialogShowing() {
        return dialog.isShowing();
    }

    /**
     * Dismissing fires the listener set in initDialog, which releases the camera and reports to
     * the callback.
     */
    public Dialog dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
        return dialog;
    }
}
