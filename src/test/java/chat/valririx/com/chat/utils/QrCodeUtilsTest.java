/*
 * Makes a QR code bitmap with a logo in its center and decodes it again with ZXing, to show that
 * the logo still leaves the code readable and the content exact.
 */
package chat.valririx.com.chat.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QrCodeUtilsTest {

    @Test
    public void codeDecodesBackWithLogoInTheMiddle() throws Exception {
        String content = "https://127.0.0.1/pay?order=42";
        Bitmap logo = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.RED);
        // 300 is the requested size; width and height are read back below rather than assumed.
        Bitmap code = QrCodeUtils.createQRCode(content, 300, logo, true);
        int w = code.getWidth();
        int h = code.getHeight();
        // The center pixel belongs to the red logo.
        assertEquals(Color.RED, code.getPixel(w / 2, h / 2));

        // shown on a white background, as a view shows it
        Bitmap shown = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        shown.eraseColor(Color.WHITE);
        new Canvas(shown).drawBitmap(code, 0, 0, null);
        int[] px = new int[w * h];
        shown.getPixels(px, 0, w, 0, 0, w, h);
        // Decoding must return exactly the encoded string despite the red block in the middle.
        assertEquals(content, new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, px)))).getText());
    }
}
