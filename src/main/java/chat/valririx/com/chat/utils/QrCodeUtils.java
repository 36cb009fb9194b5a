/*
 * Builds bitmaps for display and sharing: it renders a string as a QR code, trims the code's blank
 * margin and can stamp a logo in the middle, and it also scales bitmaps and captures a view's
 * drawing. In createQRCode, ZXing encodes the content into a module matrix, dark modules become
 * black pixels on a transparent background, the margin is cropped using the first dark pixel, and
 * overlayBitmap then centers the logo. The other methods are separate helpers that share only the
 * color constants.
 */
package chat.valririx.com.chat.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Hashtable;

public class QrCodeUtils {
    /**
     * These are ARGB ints; TRANSPARENT equals the int array's default 0, which is why createQRCode
     * never writes light modules.
     */
    private static final int BLACK = 0xff000000;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int TRANSPARENT = 0x00000000;

    /**
     * bitmap auto to width given
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float widthTar, float heightTar){
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        // Each axis gets its own ratio, so the aspect ratio is not kept: a 200x100 bitmap with
        // targets 100 and 100 gives scaleW 0.5 and scaleH 1.0.
        float scaleW = widthTar / width;
        float scaleH = heightTar / height;
        matrix.postScale(scaleW, scaleH);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }


    /**
     * 重叠两个图片
     *
     * @param bgBitmap bg
     * @param logoBitmap logo
     */
    private static Bitmap overlayBitmap(Bitmap bgBitmap, Bitmap logoBitmap) {
        if (bgBitmap == null) return null;
        if (logoBitmap == null) return bgBitmap;

        int bgWidth = bgBitmap.getWidth();
        int bgHeight = bgBitmap.getHeight();
        int logoWidth = logoBitmap.getWidth();
        int logoHeight = logoBitmap.getHeight();

        if (bgWidth == 0 || bgHeight == 0) {
            return null;
        }

        if (logoWidth == 0 || logoHeight == 0) {
            return bgBitmap;
        }
        // The logo is scaled to a fifth of the background width, and its height uses the same
        // factor so its proportions hold: a 260px code with a 100px logo gives 0.52, about 52px.
        float scaleSize = 0.2f;
        float scaleFactor = bgWidth * scaleSize / logoWidth;
        Bitmap overlayed = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(overlayed);
            canvas.drawBitmap(bgBitmap, 0, 0, null);
            // Scaling about the canvas center while drawing the logo at the centered offset keeps
            // the logo's center at the bitmap's center.
            canvas.scale(scaleFactor, scaleFactor, bgWidth / 2, bgHeight / 2);
            canvas.drawBitmap(logoBitmap, (bgWidth - logoWidth) / 2, (bgHeight - logoHeight) / 2, null);
            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();
        } catch (Exception e) {
            overlayed = null;
            e.getStackTrace();
        }
        return overlayed;
    }

    /**
     * view to bitmap
     */
    public static Bitmap viewToBitmap(View view){
        if (view == null) return null;
        // The view must already be laid out, because a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null)
            bgDrawable.draw(canvas);
        else
            canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * create qr bitmap
     * @param content qr content
     * @param sizePx  qr size
     * @param logoBitmap  qr logo bitmap
     * @param withLogo  if true logoBitmap is drawn over the center of the code
     */
    public static Bitmap createQRCode(String content, int sizePx, Bitmap logoBitmap, boolean withLogo) throws WriterException {

        Hashtable<EncodeHintType, Object> qrParam = new Hashtable<>();
        qrParam.put(EncodeHintType.CHARACTER_SET, "utf-8");
        // Level H lets the code still be read when the centered logo covers some of its modules.
        qrParam.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        BitMatrix matrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, qrParam);

        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];

        int filterX = 0;
        int filterY = 0;

        boolean isFilter = false;
        // In this row-major scan the first dark module found is the top-left corner of the finder
        // pattern, so filterX and filterY give the margin width.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (matrix.get(x, y)) {
                    //记录第一个要查询的点
                    if (!isFilter) {
                        Log.d("createQRCode", "x y = " + x + " " + y);
                        isFilter = true;
                        filterX = x;
                        filterY = y;
                    }
                    pixels[y * width + x] = BLACK;
                }

            }
        }
        Bitmap originBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        originBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        // With no margin, or no dark module at all, the bitmap is returned uncropped.
        if (filterX <= 0)
            return originBitmap;
        int headOffset = 0;
        int footOffset = 0;
        filterX = filterX + headOffset;
        filterY = filterY + footOffset;
        if (filterX < 0 || filterY < 0)
            return originBitmap;
        // The same margin is cut from both sides: a 300px matrix whose first dark pixel is at
        // (20,20) yields a 260x260 bitmap starting at 20,20.
        Bitmap filterBitmap = Bitmap.createBitmap(originBitmap, filterX, filterY, width - 2 * filterX, height - 2 * filterY);
        Bitmap mergeImg = null;
        if (withLogo) {
            mergeImg = overlayBitmap(filterBitmap, logoBitmap);
        } else {
            mergeImg = filterBitmap;
        }
        return mergeImg;
    }
}
