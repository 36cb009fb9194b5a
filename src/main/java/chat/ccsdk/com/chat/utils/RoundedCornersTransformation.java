/*
 * A Glide bitmap transformation that redraws the source into a bitmap of the same size with its
 * corners rounded. The corner radius is given in dp and turned into pixels once, in the
 * constructor. The output bitmap comes from Glide's pool when one fits and is created otherwise.
 */
package chat.ccsdk.com.chat.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class RoundedCornersTransformation extends BitmapTransformation {

    /**
     * Radius in pixels, set once by the constructor.
     */
    private float cornerRadius = 0;

    public RoundedCornersTransformation(Context context) {
        // Defaults to a 4 dp radius.
        this(context, 4);
    }

    public RoundedCornersTransformation(Context context, int dp) {
        super(context);
        // Uses the system display density, so 4 dp at density 2.0 gives 8 px.
        cornerRadius = dp * Resources.getSystem().getDisplayMetrics().density;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int width, int height) {
        return roundCorners(pool, toTransform);
    }

    private Bitmap roundCorners(BitmapPool pool, Bitmap source) {
        if (source == null) return null;

        // Same width and height as the source, so the output is never cropped or scaled here.
        Bitmap result = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(result);
        // Initializing the paint object
        Paint paint = new Paint();
        // The clamp shader paints the source's own pixels inside the rounded rectangle; nothing is
        // drawn outside it.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);

        canvas.drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), cornerRadius, cornerRadius, paint);

        return result;
    }

    @Override
    public String getId() {
        // The rounded radius goes into the cache id so that transformations with different radii
        // are cached apart; 8.0 px adds "8" to the class name.
        return getClass().getName() + Math.round(cornerRadius);
    }
}
