/*
 * Checks BitmapLoader's sample-size choice, scaled decoding, thumbnails and centre crop on solid
 * red PNGs made by BitmapHelperTest's helpers. The expected numbers are the same as
 * BitmapHelperTest's for BitmapHelper.
 */
package com.bravinia.imagepicker;

import static com.bravinia.photo.BitmapHelperTest.bounds;
import static com.bravinia.photo.BitmapHelperTest.png;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BitmapLoaderTest {

    @Test
    public void sampleSizes() throws Exception {
        // An image already at the requested size needs no subsampling.
        assertEquals(1, BitmapLoader.calculateSampleSize(bounds(350, 350), 350, 350));
        // 4000 by 3000 against a 1000 by 1000 target is expected to decode at one eighth per side.
        assertEquals(8, BitmapLoader.calculateSampleSize(bounds(4000, 3000), 1000, 1000));
        // 3000 by 2000 decodes to height 500, a quarter of each side.
        assertEquals(500, BitmapLoader.decodeFile(png(3000, 2000)).getHeight());
        Bitmap thumb = new BitmapLoader().loadThumbnail(RuntimeEnvironment.getApplication(), png(1400, 1400).getPath());
        // 175 is 1400 / 8.
        assertEquals(175, thumb.getWidth());
    }

    @Test
    public void centerCropFitsAndCentres() {
        // 1000 by 500 fitted into 280 by 280 becomes 280 by 140, centred with a 70 px empty band
        // above and below. Row 60 is therefore transparent (0) and row 80 red.
        Bitmap wide = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.RED);
        Bitmap c = new BitmapLoader().centerCrop(wide, 280, 280);
        assertEquals(280, c.getHeight());
        assertEquals(0, c.getPixel(140, 60));
        assertEquals(Color.RED, c.getPixel(140, 80));
        // The same check for a tall image, on columns instead of rows.
        Bitmap tall = Bitmap.createBitmap(500, 1000, Bitmap.Config.ARGB_8888);
        tall.eraseColor(Color.RED);
        c = new BitmapLoader().centerCrop(tall, 280, 280);
        assertEquals(0, c.getPixel(60, 140));
        assertEquals(Color.RED, c.getPixel(80, 140));
        Bitmap fitted = Bitmap.createBitmap(new int[280 * 280], 280, 280, Bitmap.Config.ARGB_8888);
        new BitmapLoader().centerCrop(fitted, 280, 280);
        // An input already at the target size is expected not to be recycled.
        assertFalse(fitted.isRecycled());
    }
}
