/*
 * Decodes image files into bitmaps that are shrunk by power-of-two sampling, turned upright by
 * their EXIF orientation tag, and optionally fitted to a target size. The path-based loaders all
 * go through loadFromPath. That method opens the file and hands its descriptor to
 * decodeFromDescriptor, which reads the bounds first, picks a sample size with
 * calculateSampleSize, decodes, and then applies a rotation matrix. loadFromUri takes a separate
 * route through decodeFile, whose sample size comes from halving until both sides fit
 * maxDimension. fitBitmap and centerCrop work on bitmaps that have already been decoded.
 */
package com.bravinia.imagepicker;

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

public class BitmapLoader {

    /**
     * Fixed sample size that decodeFile uses on API 10 and below instead of the computed scale; 4
     * keeps a quarter of each side, which is one pixel in sixteen.
     */
    private static final int defaultSampleSize = 4;
    /**
     * Longest side, in pixels, that decodeFile halves toward; it is public and mutable, so a
     * change affects every later decodeFile call.
     */
    public static int maxDimension = 1280;
    /**
     * Together with defaultMaxHeight, these are the bounds that loadScaledFromPath and
     * loadFromPathScaled pass on as the requested size.
     */
    private static int defaultMaxWidth = 4096;
    private static int defaultMaxHeight = 3072;
    protected String tag = getClass().getSimpleName();

    /**
     * Picks the power-of-two inSampleSize for an options object already filled by a bounds-only
     * decode. The first loop doubles the size while half of each side, divided by the size, still
     * exceeds the request. The second loop keeps doubling while the pixel count, divided by the
     * size, is over twice the requested pixels. Example: 4000x3000 toward 350x350 reaches 8 in the
     * first loop, then 1,500,000 pixels against a 245,000 cap gives 16, 32 and 64. An image no
     * larger than the request on both sides returns 1.
     */
    public static int calculateSampleSize(BitmapFactory.Options options,
                                          int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            int halfHeight = height / 2;
            int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and
            // keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }

            // This offers some additional logic in case the image has a strange
            // aspect ratio. For example, a panorama may have a much larger
            // width than height. In these cases the total pixels might still
            // end up being too large to fit into memory. So we should be more
            // aggressive with sample down the image (=larger inSampleSize).
            long totalPixels = width * height / inSampleSize;
            // Anything more than 2x the requested pixels we'll sample down
            // further
            final long totalReqPixelsCap = reqWidth * reqHeight * 2;
            while (totalPixels > totalReqPixelsCap) {
                totalPixels /= 2;
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Decodes in two passes over two streams: bounds only, then a sampled decode. The scale
     * doubles while either side exceeds maxDimension. With the default 1280, a 4000x3000 file goes
     * to 2000x1500 and then 1000x750, giving scale 4. Open and close failures propagate as
     * IOException, and undecodable content gives BitmapFactory's null result.
     */
    public static Bitmap decodeFile(File f) throws IOException {
        // Decode image size
        BitmapFactory.Options o1 = new BitmapFactory.Options();
        o1.inJustDecodeBounds = true;
        FileInputStream in = new FileInputStream(f);
        try {
            BitmapFactory.decodeStream(in, null, o1);
        } finally {
            in.close();
        }

        int width = o1.outWidth;
        int height = o1.outHeight;

        int scale = 1;

        while (true) {
            if (width > maxDimension || height > maxDimension) {
                width /= 2;
                height /= 2;
                scale *= 2;
            } else {
                break;
            }
        }

        // decode with
        // inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        // GINGERBREAD_MR1 is API level 10; at that level or below the fixed sample size replaces
        // the computed scale.
        boolean downSample = Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1;
        if (downSample) {

            o2.inSampleSize = defaultSampleSize;
        } else {
            o2.inSampleSize = scale;
        }

        // A second stream is opened because the bounds pass consumed the first.
        in = new FileInputStream(f);
        try {
            return BitmapFactory.decodeStream(in, null, o2);
        } finally {
            in.close();
        }
    }

    /**
     * Filtered, anti-aliased, dithered fill paint that centerCrop uses to draw the scaled image
     * onto its output canvas.
     */
    private Paint createPaint() {
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        paint.setStyle(Paint.Style.FILL);

        return paint;
    }


    /**
     * Acts only on a bitmap that exists and has not been recycled yet, so a null bitmap or a
     * repeated call does nothing.
     */
    public static void recycleBitmap(Bitmap bitmap) {
        /**
         * 回收bitmap空间
         */
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }


    /**
     * Decodes the file at the URI's path through decodeFile and rotates it by its EXIF
     * orientation. It returns null when external storage is not mounted or no bitmap was decoded.
     * Exceptions from decoding or from reading EXIF are logged and swallowed. Only getPath() is
     * used, so the URI must name a real file, like the file: URIs that ImagePicker passes in.
     */
    public Bitmap loadFromUri(Context context, Uri outputFileUri) {

        if (!Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            return null;
        }

        Bitmap bmp = null;
        ExifInterface exif = null;

        // The decode runs first. If it throws, exif is never created and the null bitmap ends the
        // method. If only the EXIF read fails, the lookup below throws, the second catch logs it,
        // and the unrotated bitmap is returned.
        try {
            Log.d(tag, "getSnapShot outputFileUri == null "
                    + (outputFileUri == null));

            Log.d(tag, "getSnapShot context == null " + (context == null));

            bmp = decodeFile(new File(outputFileUri.getPath()));
            exif = new ExifInterface(outputFileUri.getPath());
        } catch (FileNotFoundException e) {
            Log.e("grandroid", null, e);
        } catch (Exception e) {
            Log.e("grandroid", null, e);
        }

        try {
            if (bmp == null) {
                return null;
            }

            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            int degree = 0;
            // Only the three pure rotation tags set a degree; mirrored, transposed, normal and
            // undefined tags leave 0, so no rotation is applied.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }

            Log.d(tag, "getSnapShot bmp == null " + (bmp == null));

            if (degree > 0) {

                Matrix matrix = new Matrix();
                matrix.postRotate(degree);
                // For 90 and 270 the new bitmap has its width and height swapped; bmp now refers
                // to the rotated copy.
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
                        bmp.getHeight(), matrix, false);
            }
        } catch (Exception e) {
            Log.d("grandroid", null, e);

        }
        return bmp;
    }

    /**
     * Sampled decode bounded by the 4096x3072 defaults.
     */
    public Bitmap loadScaledFromPath(Context context, String forePath) {
        return loadFromPathSized(context, forePath, defaultMaxWidth,
                defaultMaxHeight);
    }

    /**
     * Always samples toward the given width and height.
     */
    public Bitmap loadFromPathSized(Context context, String foregroundPath, int width, int height) {
        return loadFromPath(context, foregroundPath, width, height, true);
    }

    /**
     * Opens the path as a stream only to get its FileDescriptor, decodes through
     * decodeFromDescriptor while the stream is still open, and then closes the stream. A null or
     * empty path, or an IOException while opening, gives null.
     */
    public Bitmap loadFromPath(Context context, String forePath, int width,
                               int height, boolean scale) {
        Log.d(tag, "try to loadImageFromSdcard, path: " + forePath);
        Bitmap forebmp = null;

        if (!TextUtils.isEmpty(forePath)) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(forePath);
                FileDescriptor fd = in.getFD();
                Log.d(tag, "FileDescriptor v??? " + fd.valid());
                forebmp = decodeFromDescriptor(context, forePath, fd,
                        width, height, scale);

            } catch (IOException e) {
                Log.d(tag, e.getMessage());
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        Log.d(tag, e.getMessage());
                    }
                }
            }

        }

        return forebmp;
    }

    /**
     * Decodes twice from the same descriptor, first bounds and then pixels. BitmapFactory leaves
     * the descriptor's position unchanged, so the second pass reads the file again from the same
     * place. The path's EXIF orientation builds a rotation matrix; if EXIF cannot be read, the
     * matrix stays identity. With scale set, the sample size comes from calculateSampleSize;
     * without it, full resolution is decoded. The result is drawn through the matrix into a new
     * bitmap, and null is returned if decoding fails.
     */
    public Bitmap decodeFromDescriptor(Context context, String forePath,
                                       FileDescriptor fd, int desiredWidth,
                                       int desiredHeight, boolean scale) {
        Log.d(tag, "decodeSampledBitmapFromDescriptor " + forePath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds-only pass: fills outWidth and outHeight for calculateSampleSize below.
        BitmapFactory.decodeFileDescriptor(fd, null, options);

        Bitmap bitmap = null;

        options.inDither = true;
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        Matrix matrix = new Matrix();

        try {
            ExifInterface exif = new ExifInterface(forePath);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            Log.d(tag, "Exif: " + orientation);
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

        Log.d(tag, "decodeSampledBitmapFromDescriptor inSampleSize "
                + options.inSampleSize);

        // Equal source, target and screen densities give a density scale factor of 1, so only
        // inSampleSize changes the decoded size even when inScaled is true.
        options.inDensity = context.getResources().getDisplayMetrics().densityDpi;
        options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
        options.inScreenDensity = context.getResources().getDisplayMetrics().densityDpi;
        // Must be cleared before the real decode; if it stayed true, the second call would again
        // fill in only the bounds.
        options.inJustDecodeBounds = false;

        options.inDither = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inMutable = true;
        options.inPurgeable = true;

        if (scale) {
            options.inPreferQualityOverSpeed = false;
            options.inScaled = true;
            options.inSampleSize = calculateSampleSize(options, desiredWidth, desiredHeight);
        } else {
            options.inPreferQualityOverSpeed = true;
            options.inScaled = false;
            options.inSampleSize = 1;
        }
        bitmap = BitmapFactory
                .decodeFileDescriptor(fd, null, options);

        Bitmap tempMap;
        if (bitmap != null) {

            Log.d(tag,
                    "decodeSampledBitmapFromDescriptor tempMap == null "
                            + (bitmap == null));

            bitmap.setHasAlpha(true);

            // Applies the EXIF rotation with filtering; for 90 and 270 the output has swapped
            // dimensions.
            tempMap = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            if (tempMap != null) {
                tempMap.setHasAlpha(true);

                // Frees the decoded bitmap's pixels once the rotated result exists; the caller
                // receives only tempMap.
                recycleBitmap(bitmap);
                new WeakReference<Bitmap>(bitmap).clear();

                return tempMap;
            }
        }

        return null;
    }

    /**
     * Uses the same default bounds as loadScaledFromPath, but the caller decides whether sampling
     * happens at all.
     */
    public Bitmap loadFromPathScaled(Context context, String forePath,
                                     boolean scale) {
        return loadFromPath(context, forePath, defaultMaxWidth, defaultMaxHeight, scale);
    }

    /**
     * Scales uniformly so the whole bitmap fits inside w by h and keeps its aspect ratio. Example:
     * 800x400 into 200x200 gives 200x100. createBitmap uses only the mapped bounds, so the
     * centering translation adds no padding.
     */
    public Bitmap fitBitmap(Bitmap bp, int w, int h) {
        Matrix matrix = new Matrix();
        RectF in = new RectF(0, 0, bp.getWidth(), bp.getHeight());
        RectF out = new RectF(0, 0, w, h);

        matrix.setRectToRect(in, out, Matrix.ScaleToFit.CENTER);

        Bitmap result = Bitmap.createBitmap(bp, 0, 0, bp.getWidth(),
                bp.getHeight(), matrix, true);
        return result;
    }

    /**
     * Power-of-two sampled decode aimed at 350x350; the result is not resized to exactly that
     * size. Example: a 4000x3000 file is sampled by 64, giving about 62x46.
     */
    public Bitmap loadThumbnail(Context context, String forePath) {
        return loadFromPathSized(context, forePath, 350, 350);
    }

    /**
     * Scales the image to fit inside newWidth by newHeight and draws it centered on a new bitmap
     * of exactly that size; the margins keep the new bitmap's initial pixels. The width ratio is
     * tried first, and if either scaled side overflows, the height ratio is used. Example: 800x400
     * into 280x280 has a width ratio of 0.35, which gives 280x140; this fits and is drawn with its
     * top at 70. Non-positive sizes or a null bitmap return the input itself, and the input is not
     * recycled here.
     */
    public Bitmap centerCrop(Bitmap bgimage, int newWidth, int newHeight) {
        if (newHeight <= 0 || newWidth <= 0) {
            return bgimage;
        }
        if (bgimage == null) {
            return bgimage;
        }
        int src_width = bgimage.getWidth();
        int src_height = bgimage.getHeight();
        float wh_radio = (float) newWidth / (float) src_width;
        float hi_radio = (float) newHeight / (float) src_height;
        int mid_newWidth = (int) Math.floor(src_width * wh_radio);
        int mid_newHeight = (int) Math.floor(src_height * wh_radio);
        if (mid_newWidth > newWidth || mid_newHeight > newHeight) {
            mid_newWidth = (int) Math.floor(src_width * hi_radio);
            mid_newHeight = (int) Math.floor(src_height * hi_radio);
        }

        Bitmap mid_bitmap = Bitmap.createScaledBitmap(bgimage, mid_newWidth,
                mid_newHeight, true);
        WeakReference<Bitmap> ref1 = new WeakReference<Bitmap>(mid_bitmap);
        Bitmap resultBitmap = Bitmap.createBitmap(newWidth, newHeight,
                bgimage.getConfig());
        Canvas canvas = new Canvas(resultBitmap);
        // Comparing aspect ratios shows which side filled the target: a relatively wider image is
        // centered vertically, and a taller one horizontally.
        float new_rate = (float) mid_newWidth / (float) mid_newHeight;
        float target_rate = (float) newWidth / (float) newHeight;
        float src_left = 0;
        float src_top = 0;
        if (new_rate >= target_rate) {
            src_top = (newHeight - mid_newHeight) / 2.0F;
        } else {
            src_left = (newWidth - mid_newWidth) / 2.0F;
        }
        canvas.drawBitmap(ref1.get(), src_left, src_top, createPaint());

        // A bitmap that already has the fitted size comes back as itself; it stays the caller's.
        if (mid_bitmap != bgimage) {
            recycleBitmap(mid_bitmap);
        }
        ref1.clear();

        return resultBitmap;
    }
}
