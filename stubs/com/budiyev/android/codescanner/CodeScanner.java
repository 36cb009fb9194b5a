/*
 * Stand-in for the budiyev code scanner (library not served by any registry). It opens
 * android.hardware.Camera, takes its preview frames and decodes them with zxing; the camera itself
 * (focus, flash, frames) is the device's part.
 */
package com.budiyev.android.codescanner;

import android.content.Context;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class CodeScanner implements Camera.PreviewCallback {

    /** The back camera, the default. */
    public static final int CAMERA_BACK = -1;

    /** All formats zxing reads. */
    public static final List<BarcodeFormat> ALL_FORMATS = Collections.unmodifiableList(Arrays.asList(BarcodeFormat.values()));

    private final MultiFormatReader reader = new MultiFormatReader();
    private int cameraId = CAMERA_BACK;
    private ScanMode scanMode = ScanMode.SINGLE;
    private DecodeCallback decodeCallback;
    private ErrorCallback errorCallback;
    private Camera camera;

    /**
     * Context and view are ignored, so no preview shows in the view. The library draws the camera
     * preview there.
     */
    public CodeScanner(Context context, CodeScannerView view) {
        setFormats(ALL_FORMATS);
    }

    /** Camera id; CAMERA_BACK is the default (back) camera. */
    public void setCamera(int cameraId) {
        this.cameraId = cameraId;
    }

    /** Formats to decode. */
    public void setFormats(List<BarcodeFormat> formats) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        reader.setHints(hints);
    }

    /** Focus is left to the device. */
    public void setAutoFocusMode(AutoFocusMode mode) {
    }

    /** Auto focus on or off; focus is left to the device. */
    public void setAutoFocusEnabled(boolean enabled) {
    }

    public void setScanMode(ScanMode scanMode) {
        this.scanMode = scanMode;
    }

    public void setDecodeCallback(DecodeCallback callback) {
        this.decodeCallback = callback;
    }

    public void setErrorCallback(ErrorCallback callback) {
        this.errorCallback = callback;
    }

    /** Starts the preview (opening the camera if needed) and decoding of its frames. */
    public void startPreview() {
        try {
            if (camera == null) {
                camera = cameraId == CAMERA_BACK ? Camera.open() : Camera.open(cameraId);
                camera.startPreview();
            }
            camera.setPreviewCallback(this);
        } catch (RuntimeException e) {
            camera = null;
            if (errorCallback != null) {
                errorCallback.onError(e);
            }
        }
    }

    /** Stops the preview and releases the camera. */
    public void releaseResources() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    data, size.width, size.height, 0, 0, size.width, size.height, false))));
        } catch (ReaderException e) {
            return;
        } finally {
            reader.reset();
        }
        if (scanMode == ScanMode.SINGLE) {
            camera.setPreviewCallback(null);
        }
        if (decodeCallback != null) {
            decodeCallback.onDecoded(result);
        }
    }
}
