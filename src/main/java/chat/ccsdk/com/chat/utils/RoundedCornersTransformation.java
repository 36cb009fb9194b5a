package chat.ccsdk.com.chat.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

public class RoundedCornersTransformation extends com.a.a.d.d.a.e {

    /**
     * This field is static, so every instance draws with the radius set by the most recently
     * constructed instance.
     */
    private static float cornerRadius = 0;

    public RoundedCornersTransformation(Context context) {
        this(context, 4);
    }

    public RoundedCornersTransformation(Context context, int dp) {
        super(context);
        // Converts dp to pixels with the system display density, e.g. 4 dp at density 2 gives 8
        // px.
        cornerRadius = dp * Resources.getSystem().getDisplayMetrics().density;
    }

    @Override
    protected Bitmap a(com.a.a.d.b.a.c pool, Bitmap toTransform, int width, int height) {
        return roundCorners(pool, toTransform);
    }

    /**
     * Keeps the source size and only rounds the corners. Returns null for a null source.
     */
    private static Bitmap roundCorners(com.a.a.d.b.a.c pool, Bitmap source) {
        if (source == null) return null;

        Bitmap result = pool.a(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(result);
        // Initializing the paint object
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);

        canvas.drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), cornerRadius, cornerRadius, paint);

        return result;
    }

    @Override
    public String a() {
        // The key adds the rounded radius, e.g. 8.0 px gives the class name followed by "8".
        return getClass().getName() + Math.round(cornerRadius);
    }
}
