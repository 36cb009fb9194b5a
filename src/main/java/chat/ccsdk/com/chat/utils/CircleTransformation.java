package chat.ccsdk.com.chat.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Crops the middle square of an image and draws it as a circle.
 */
public class CircleTransformation extends BitmapTransformation {

    public CircleTransformation(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int width, int height) {
        return cropCircle(pool, toTransform);
    }

    /**
     * Center square crop: a 300x200 source gives size 200 with offsets x = 50 and y = 0. Returns
     * null for a null source.
     */
    private static Bitmap cropCircle(BitmapPool pool, Bitmap source) {
        if (source == null) return null;
        // crop the bitmap to the largest possible square
        int size = Math.min(source.getWidth(), source.getHeight());
        // Getting the x, y coordinates if center crop is done on the original bitmap.
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;
        // Cropping middle part of the image to form a square
        Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
        // A null result here falls back to a newly created bitmap of the same size.
        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(result);
        // Initializing the paint object
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        // The circle fills the square: for size 200 the radius is 100, centred at (100, 100).
        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);
        return result;
    }

    @Override
    public String getId() {
        return getClass().getName();
    }
}
