package com.bravinia.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Checks BitmapHelper's sample-size choice, scaled decoding, thumbnails and centre crop. It also
 * provides bounds() and png(), which BitmapLoaderTest and ImagePickerTest import.
 */
@RunWith(RobolectricTestRunner.class)
public class BitmapHelperTest {

    /**
     * Options carrying only outWidth and outHeight, as a bounds-only decode would fill them.
     */
    public static BitmapFactory.Options bounds(int w, int h) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.outWidth = w;
        o.outHeight = h;
        return o;
    }

    /**
     * Writes a solid red PNG of the given size to a new file in the default temp directory.
     */
    public static File png(int w, int h) throws Exception {
        File f = File.createTempFile("image", ".png");
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    @Test
    public void sampleSizes() throws Exception {
        // Equal size and target need no subsampling.
        assertEquals(1, BitmapHelper.computeSampleSize(bounds(4096, 3072), 4096, 3072));
        // 8000 by 6000 against 4096 by 3072 is expected to decode at half size per side.
        assertEquals(2, BitmapHelper.computeSampleSize(bounds(8000, 6000), 4096, 3072));
        // 4000 by 3000 against 1000 by 1000 is expected to decode at one eighth per side.
        assertEquals(8, BitmapHelper.computeSampleSize(bounds(4000, 3000), 1000, 1000));
        Bitmap halved = BitmapHelper.decodeFile(png(3000, 2000));
        // 3000 by 2000 comes back as 750 by 500, a quarter of each side.
        assertEquals(750, halved.getWidth());
        assertEquals(500, halved.getHeight());
        Bitmap thumb = new BitmapHelper().loadThumbnail(RuntimeEnvironment.getApplication(), png(1400, 1400).getPath());
        // 175 is 1400 / 8.
        assertEquals(175, thumb.getWidth());
    }

    @Test
    public void cropToCenterFitsAndCentres() {
        Bitmap wide = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.RED);
        // 1000 by 500 fitted into 280 by 280 becomes 280 by 140, centred with a 70 px transparent
        // band above and below. Row 60 is empty (0) and row 80 red.
        Bitmap c = new BitmapHelper().cropToCenter(wide, 280, 280);
        assertEquals(280, c.getWidth());
        assertEquals(280, c.getHeight());
        assertEquals(0, c.getPixel(140, 60));
        assertEquals(Color.RED, c.getPixel(140, 80));
        Bitmap tall = Bitmap.createBitmap(500, 1000, Bitmap.Config.ARGB_8888);
        tall.eraseColor(Color.RED);
        // The tall case puts the bands left and right: column 60 empty, column 80 red.
        c = new BitmapHelper().cropToCenter(tall, 280, 280);
        assertEquals(0, c.getPixel(60, 140));
        assertEquals(Color.RED, c.getPixel(80, 140));
        Bitmap fitted = Bitmap.createBitmap(new int[280 * 280], 280, 280, Bitmap.Config.ARGB_8888);
        new BitmapHelper().cropToCenter(fitted, 280, 280);
        // An input already at the target size is expected not to be recycled.
        assertFalse(fitted.isRecycled());
    }
}
