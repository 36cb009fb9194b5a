/*
 * pickImage opens a chooser for any image under REQUEST_PICK_IMAGE, and the activity must pass its
 * own onActivityResult on. There the returned Uri is turned into a file path by MediaPathResolver,
 * the file is decoded to a bitmap by BitmapHelper, and its pixels are read by zxing's
 * MultiFormatReader. The listener hears onPicked with the file and the trimmed text, or
 * onPickCanceled for every other outcome.
 */
package com.bravinia.photo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

/**
 * Picks an image from the album and decodes the QR code in it with zxing.
 */
public class ImagePicker {

  public static final int REQUEST_PICK_IMAGE = 11;

  private final Activity activity;
  private final PickListener listener;

  public interface PickListener {
    void onPickCanceled();

    void onPicked(boolean isSelected, File file, String url);
  }

  public ImagePicker(Activity activity, PickListener listener) {
    this.activity = activity;
    this.listener = listener;
  }

  /**
   * Trims the whitespace a decoded code may carry; null gives "".
   */
  public static String formatCode(String code) {
    return code == null ? "" : code.trim();
  }

  public void pickImage() {
    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    intent.setType("image/*");
    activity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_PICK_IMAGE);
  }

  /**
   * Ignores other request codes. A picked image with a code gives onPicked; no image, or no code in
   * it, gives onPickCanceled.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode != REQUEST_PICK_IMAGE) {
      return;
    }
    String code = null;
    File file = null;
    // A cancelled chooser returns a result other than RESULT_OK or no data Uri; both end in
    // onPickCanceled.
    if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
      String path = MediaPathResolver.getInstance().resolve(activity, data.getData()).path;
      // A null path means the Uri gave no file path, which also ends in onPickCanceled.
      if (path != null) {
        file = new File(path);
        code = decode(file);
      }
    }
    if (code != null) {
      // isSelected is true on every call, since each failure goes to onPickCanceled.
      listener.onPicked(true, file, formatCode(code));
    } else {
      listener.onPickCanceled();
    }
  }

  private static String decode(File file) {
    Bitmap bitmap;
    try {
      // Any exception while loading the file becomes null, the same as no code found.
      bitmap = BitmapHelper.decodeFile(file);
    } catch (Exception e) {
      return null;
    }
    if (bitmap == null) {
      return null;
    }
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    // One ARGB int per pixel, row by row with a stride equal to the width; e.g. 800 by 600 gives
    // 480,000 ints.
    int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    // TRY_HARDER makes the reader spend more time on a more thorough search of the image.
    hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    try {
      return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
          new RGBLuminanceSource(width, height, pixels))), hints).getText();
    } catch (ReaderException e) {
      return null;
    }
  }
}
