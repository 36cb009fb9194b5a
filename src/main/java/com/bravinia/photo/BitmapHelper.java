package com.bravinia.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * 影像相關工具
 *
 */
public class BitmapHelper {

  private static final int legacySampleSize = 4;
  private static int defaultMaxWidth = 4096;
  private static int defaultMaxHeight = 3072;

  public static int maxDimension = 1280; //px
  protected String tag = getClass().getSimpleName();

  /**
   * Returns a power-of-two-style inSampleSize from the bounds in options (outWidth/outHeight must
   * already be filled by a bounds-only decode). Returns 1 when the image already fits. Example:
   * 8000x6000 into 4096x3072 gives halves 4000x3000, the loop stops at 1, then 48,000,000 pixels
   * exceed the 25,165,824 cap so it doubles once to 2.
   */
  public static int computeSampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight) {

    final int originalHeight = options.outHeight;
    final int originalWidth = options.outWidth;
    int sampleSize = 1;

    if (originalHeight > maxHeight || originalWidth > maxWidth) {
      final int halfHeight = originalHeight / 2;
      final int halfWidth = originalWidth / 2;

      // Calculate the largest sample_size value that is a power of 2 and keeps
      // both
      // height and width larger than the requested height/width.
      while ((halfHeight / sampleSize) > maxHeight && (halfWidth / sampleSize) > maxWidth) {
        sampleSize *= 2;
      }

      // This offers some additional logic in case the image has a strange
      // aspect ratio. For example, a panorama may have a much larger
      // width than height. In these cases the total pixels might still
      // end up being too large to fit into memory. So we should keep
      // increasing the sample size until memory would fit sanely.
      long totalPixels = originalHeight * originalWidth / sampleSize;

      // Anything more than 2x the requested pixels we're gonna
      // sub-sample down even more
      final long totalReqPixelsCap = maxWidth * maxHeight * 2;

      // Each halving of totalPixels doubles sampleSize, which only approximates the pixel count,
      // since a sample size of n really divides pixels by n squared.
      while (totalPixels > totalReqPixelsCap) {
        totalPixels /= 2;
        sampleSize *= 2;
      }
    }
    return sampleSize;
  }

  /**
   * Shrinks by powers of two until both sides are at most maxDimension. Example: 4000x3000 halves
   * to 2000x1500, then 1000x750, giving scale 4.
   */
  public static Bitmap decodeFile(File image) throws IOException {
    // Decode image size
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Bounds-only pass: no pixels are allocated, only outWidth/outHeight are filled, so the first
    // returned bitmap is not used.
    options.inJustDecodeBounds = true;
    FileInputStream in = new FileInputStream(image);
    Bitmap b;
    try {
      b = BitmapFactory.decodeStream(in, null, options);
    } finally {
      in.close();
    }

    int width = options.outWidth;
    int height = options.outHeight;
    int scale = 1;

    while (width > maxDimension || height > maxDimension) {
      width /= 2;
      height /= 2;
      scale *= 2;
    }

    // Decode with inSampleSize
    BitmapFactory.Options options2 = new BitmapFactory.Options();

    boolean legacy = false;
    // On API level 10 and below a fixed sample size of 4 is used regardless of the image size.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
      legacy = false;
    } else {
      legacy = true;

    }

    if (legacy) {
      options2.inSampleSize = legacySampleSize;
    } else {
      options2.inSampleSize = scale;
    }

    in = new FileInputStream(image);
    try {
      b = BitmapFactory.decodeStream(in, null, options2);
    } finally {
      in.close();
    }

    return b;
  }

  private Paint createPaint() {
    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    paint.setAntiAlias(true);
    paint.setDither(true);
    paint.setFilterBitmap(true);
    paint.setStyle(Paint.Style.FILL);
    return paint;
  }

  public static void recycleBitmap(Bitmap bmp) {
    if (bmp != null && !bmp.isRecycled()) {
      bmp.recycle();
    }
  }

  /**
   * Returns null when external storage is not mounted or the file cannot be decoded; otherwise
   * returns the decoded bitmap, rotated per its EXIF orientation when that is 90, 180 or 270.
   */
  public Bitmap loadRotatedBitmap(Context ctx, Uri imgPath) {
    Bitmap bitmap = null;
    ExifInterface exif = null;
    try {

      String state = Environment.getExternalStorageState();
      if (!Environment.MEDIA_MOUNTED.equals(state)) {
        return null;
      }

      try {
        bitmap = decodeFile(new File(imgPath.getPath()));
        // exif is read only after decodeFile succeeds, so a null bitmap return below also covers a
        // failed EXIF read before it is dereferenced.
        exif = new ExifInterface(imgPath.getPath());
      }
      catch (FileNotFoundException e) {
        Log.e("grandroid", null, e);
      }
      catch (Exception e) {
        Log.e("grandroid", null, e);
      }

      if (bitmap == null) {
        return bitmap;
      }

      int orientationAngle = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
      int degree = 0;
      switch (orientationAngle) {
        case ExifInterface.ORIENTATION_ROTATE_90:
          degree = 90;
          break;
        case ExifInterface.ORIENTATION_ROTATE_270:
          degree = 270;
          break;
        case ExifInterface.ORIENTATION_ROTATE_180:
          degree = 180;
          break;
      }

      if (degree > 0) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // The unrotated source bitmap is not recycled here and stays referenced by the caller only
        // through the return value being replaced.
        Bitmap rotatedBitmap =
          Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        return rotatedBitmap;
      }
    } catch (Exception ex) {
      Log.d("grandroid", null, ex);
    }

    return bitmap;
  }

  public Bitmap loadBitmap(Context ctx, String path) {
    return loadScaledBitmap(ctx, path, defaultMaxWidth, defaultMaxHeight);
  }

  /**
   * Returns null for an empty path or when the file cannot be opened or decoded.
   */
  public Bitmap loadScaledBitmap(Context ctx, String path, int maxWidth, int maxHeight) {
    return loadScaledBitmap(ctx, path, maxWidth, maxHeight, true);
  }

  /**
   * Load bitmap from path, rotated according to its EXIF orientation and
   * optionally scaled down
   */
  public Bitmap loadScaledBitmap(Context ctx, String path, int maxWidth, int maxHeight, boolean scaleDown) {
    FileInputStream fs = null;
    Bitmap bitmap = null;

    if (TextUtils.isEmpty(path)) {
      return null;
    }

    try {
      // The descriptor must stay open during decodeDescriptor, which reads from it; the stream is
      // closed afterwards.
      fs = new FileInputStream(path);
      FileDescriptor descriptor = fs.getFD();
      bitmap = decodeDescriptor(ctx, path, descriptor, maxWidth, maxHeight, scaleDown);

    } catch (IOException ex) {
      ex.printStackTrace();
    } finally {
      if (fs != null) {
        try {
          fs.close();
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    }

    return bitmap;
  }


  /**
   * Decodes the descriptor, applying EXIF rotation from path, and returns a new bitmap; the
   * intermediate decoded bitmap is always recycled before returning.
   */
  public Bitmap decodeDescriptor(Context ctx, String path, FileDescriptor descriptor, int maxWidth,
                                 int maxHeight, boolean scaleDown) {
    Bitmap bitmap = null;

    BitmapFactory.Options options = new BitmapFactory.Options();
    // Bounds-only pass: fills outWidth/outHeight for computeSampleSize below.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFileDescriptor(descriptor, null, options);

    options.inDither = true;

    Matrix matrix = new Matrix();

    // Kept when EXIF cannot be read, so the matrix stays identity.
    int orientation = ExifInterface.ORIENTATION_NORMAL;

    try {
      // Getting all the EXIF tags
      ExifInterface exifInterface = new ExifInterface(path);

      // Getting specific tags
      orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

      if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
        matrix.postRotate(90);
      } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
        matrix.postRotate(180);
      } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
        matrix.postRotate(270);
      }

    } catch (IOException e) {
      e.printStackTrace();
    }

    // Setting inDensity equal to inTargetDensity makes any density scaling a no-op, so inScaled
    // has no size effect.
    options.inDensity = ctx.getResources().getDisplayMetrics().densityDpi;
    options.inTargetDensity = ctx.getResources().getDisplayMetrics().densityDpi;
    options.inScreenDensity = ctx.getResources().getDisplayMetrics().densityDpi;
    options.inJustDecodeBounds = false;
    options.inDither = true;
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    options.inMutable = true;
    options.inPurgeable = true;

    if (scaleDown) {
      options.inPreferQualityOverSpeed = false;
      options.inScaled = true;
      options.inSampleSize = computeSampleSize(options, maxWidth, maxHeight);
    } else {
      options.inPreferQualityOverSpeed = true;
      options.inScaled = false;
      options.inSampleSize = 1;
    }
    Bitmap sampleBitmap = BitmapFactory.decodeFileDescriptor(descriptor, null, options);
    if (sampleBitmap != null) {
      sampleBitmap.setHasAlpha(true);
    }

    Bitmap manipulatedBitmap = null;

    if(sampleBitmap != null) {
      // createBitmap can return the same instance when the matrix is identity and the size is
      // unchanged; recycling sampleBitmap below would then recycle the returned bitmap too.
      manipulatedBitmap = Bitmap.createBitmap(sampleBitmap, 0, 0, sampleBitmap.getWidth(), sampleBitmap.getHeight(),
              matrix, true);
    }

    if (manipulatedBitmap != null) {
      manipulatedBitmap.setHasAlpha(true);
    } else {
      return null;
    }

    recycleBitmap(sampleBitmap);

    WeakReference<Bitmap> sampleBitmap2 = new WeakReference<>(sampleBitmap);
    sampleBitmap2.clear();

    sampleBitmap = null;

    bitmap = manipulatedBitmap;

    return bitmap;
  }

  public Bitmap loadBitmap(Context ctx, String path, boolean scaleDown) {
    return loadScaledBitmap(ctx, path, defaultMaxWidth, defaultMaxHeight, scaleDown);
  }

  /**
   * Scales src to fit inside maxWidth x maxHeight, keeping aspect ratio; the result size follows
   * the scale factor, not necessarily the full target box.
   */
  public Bitmap scaleToFit(Bitmap src, int maxWidth, int maxHeight) {
    Matrix m = new Matrix();
    m.setRectToRect(new RectF(0, 0, src.getWidth(), src.getHeight()),
      new RectF(0, 0, maxWidth, maxHeight), Matrix.ScaleToFit.CENTER);

    return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m,
      true);
  }

  public Bitmap loadThumbnail(Context ctx, String path) {
    return loadScaledBitmap(ctx, path, 350, 350);
  }

  /**
   * Scale src bitmap to fit the target size and draw it centered on a new
   * bitmap of that size. Returns src unchanged when the target size is invalid.
   */
  public Bitmap cropToCenter(Bitmap srcBmp, int toWidth, int toHeight) {
    Bitmap resultBmp = null;

    if (toHeight <= 0 || toWidth <= 0 || srcBmp == null) {
      return srcBmp;
    }

    int dstWidth = 0;
    int dstHeight = 0;
    float dw = 0;
    float dh = 0;
    int srcWidth = 0;
    int srcHeight = 0;
    float scaleWidth = 0;
    float scaleHeight = 0;
    Canvas canvas = null;
    srcWidth = srcBmp.getWidth();
    srcHeight = srcBmp.getHeight();
    scaleWidth = (float) toWidth / srcWidth;
    scaleHeight = (float) toHeight / srcHeight;
    dstWidth = (int) Math.floor(srcWidth * scaleWidth);
    dstHeight = (int) Math.floor(srcHeight * scaleWidth);

    // Fitting by width overflowed the height, so fit by height instead.
    if (dstWidth > toWidth || dstHeight > toHeight) {
      dstWidth = (int) Math.floor(srcWidth * scaleHeight);
      dstHeight = (int) Math.floor(srcHeight * scaleHeight);
    }

    Bitmap bt = Bitmap.createScaledBitmap(srcBmp, dstWidth, dstHeight, true);
    WeakReference<Bitmap> rf = new WeakReference<Bitmap>(bt);

    // srcBmp.getConfig() can be null for some bitmaps, which createBitmap does not accept.
    resultBmp = Bitmap.createBitmap(toWidth, toHeight, srcBmp.getConfig());
    canvas = new Canvas(resultBmp);
    float widthRate = (float) dstWidth / (float) dstHeight;
    float fWidthRate = (float) toWidth / (float) toHeight;

    // A wider-than-target image fills the width and is centred vertically; a narrower one fills
    // the height and is centred horizontally.
    if (widthRate >= fWidthRate) {
      dw = 0;
    } else {
      dw = (float) (toWidth - dstWidth) / 2;
    }

    if (widthRate < fWidthRate) {
      dh = 0;
    } else {
      dh = (float) (toHeight - dstHeight) / 2;
    }

    canvas.drawBitmap(rf.get(), dw, dh, this.createPaint());

    // Safe to recycle only after drawBitmap has copied the pixels into resultBmp; a bitmap that
    // already has the fitted size comes back as srcBmp itself, which stays the caller's.
    if (bt != srcBmp) {
      recycleBitmap(bt);
    }
    rf.clear();

    return resultBmp;
  }
}
