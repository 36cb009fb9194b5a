package com.bravinia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** QR codes as the album holds them and as the camera sees them (test helper). */
public final class QrImages {

    /**
     * Encodes the text as a QR code drawn at w by h pixels.
     */
    static BitMatrix matrix(String text, int w, int h) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h);
    }

    /** A PNG of the code, black on white. */
    public static File png(Context c, String text) throws Exception {
        BitMatrix m = matrix(text, 300, 300);
        int[] px = new int[300 * 300];
        // Row-major order: index i is x = i % 300, y = i / 300. For example, i = 301 is pixel (1,
        // 1).
        for (int i = 0; i < px.length; i++) px[i] = m.get(i % 300, i / 300) ? 0xFF000000 : 0xFFFFFFFF;
        File f = File.createTempFile("qrcode", ".png", c.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(px, 300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** The camera a scanner's CodeScanner opened, or null. */
    public static Camera camera(Object owner) {
        // Reads private fields by name, so renaming either field breaks this helper at run time,
        // not at compile time.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(owner, "codeScanner"), "camera");
    }

    /** Delivers one NV21 preview frame showing the code, as the device does. */
    public static void frame(Camera camera, String text) throws Exception {
        Camera.Size s = camera.getParameters().getPreviewSize();
        BitMatrix m = matrix(text, s.width, s.height);
        // NV21 is a full-size Y plane followed by interleaved chroma at a quarter of the size, so
        // 640x480 takes 460800 bytes. The chroma stays at 128, meaning no colour; only the Y plane
        // carries the code, with 0 for dark modules and 255 for light ones.
        byte[] f = new byte[s.width * s.height * 3 / 2];
        Arrays.fill(f, (byte) 128);
        for (int i = 0; i < s.width * s.height; i++) f[i] = m.get(i % s.width, i / s.width) ? 0 : (byte) 255;
        shadowOf(camera).invokePreviewCallback(f);
    }
}
