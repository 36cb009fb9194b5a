/*
 * Draws its image clipped to a speech-bubble shape: a rounded rectangle with a triangular arrow on
 * the left or right edge. The overridden image setters turn their input into a Bitmap. initShader
 * then wraps that bitmap in a clamped BitmapShader on a new Paint, and updateMatrix scales it to
 * cover the view. onDraw builds the bubble path on each frame and fills it with that paint, so the
 * image shows only inside the outline. Geometry starts from dp defaults set in each constructor,
 * which XML attributes can override. onSizeChanged rebuilds the shader so the scale follows the
 * view size.
 */
package chat.ccsdk.com.chat.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.TypedValue;

import chat.ccsdk.com.chat.R;

public class BubbleImageView extends AppCompatImageView {

    /**
     * ARGB_8888 keeps an alpha channel, so transparent areas of a drawn drawable stay transparent
     * inside the bubble.
     */
    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

    /**
     * onDraw treats only 0 as the left side; any other value read from the bubble_arrowLocation
     * attribute puts the arrow on the right.
     */
    private static final int ARROW_LOCATION_LEFT = 0;
    private static final int ARROW_LOCATION_RIGHT = 1;


    /**
     * Vertical span of the arrow's base along the bubble edge, in px; the base runs from arrowTop
     * to arrowTop + arrowHeight.
     */
    private int arrowHeight;

    private int arrowLocation;

    /**
     * Moves the arrow tip up from arrowTop by this many px, or down if negative. With the default
     * 0 the tip is level with the upper end of the base, which gives a flat-topped arrow.
     */
    private int arrowOffset;

    /**
     * Y coordinate of the arrow's upper base point in view coordinates, not measured from the top
     * padding.
     */
    private int arrowTop;

    /**
     * Horizontal depth of the arrow; the rounded body is drawn this far in from the arrow side.
     */
    private int arrowWidth;

    /**
     * Corner radius in px; each corner arc is drawn inside a square of side 2 * bubbleAngle.
     */
    private int bubbleAngle;
    private Bitmap bitmap;
    private BitmapShader shader;
    private int bitmapHeight;
    private int bitmapWidth;
    private Matrix matrix;
    private Paint paint;
    private Rect bounds;

    private ColorFilter colorFilter;


    public BubbleImageView(final Context context) {
        super(context);
        // Defaults in px for the current screen density; readAttributes may replace them.
        bubbleAngle = dpToPx(10);
        arrowTop = dpToPx(40);
        arrowWidth = dpToPx(20);
        arrowHeight = dpToPx(20);
        arrowOffset = 0;
        arrowLocation = ARROW_LOCATION_LEFT;

        // With null attributes readAttributes changes nothing, so the defaults above stand.
        readAttributes(null);
    }

    public BubbleImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        bubbleAngle = dpToPx(10);
        arrowTop = dpToPx(40);
        arrowWidth = dpToPx(20);
        arrowHeight = dpToPx(20);
        arrowOffset = 0;
        arrowLocation = ARROW_LOCATION_LEFT;

        readAttributes(attrs);
    }

    public BubbleImageView(final Context context,
                           final AttributeSet attrs,
                           final int defStyle) {
        super(context, attrs, defStyle);
        bubbleAngle = dpToPx(10);
        arrowTop = dpToPx(40);
        arrowWidth = dpToPx(20);
        arrowHeight = dpToPx(20);
        arrowOffset = 0;
        arrowLocation = ARROW_LOCATION_LEFT;

        readAttributes(attrs);
    }

    /**
     * Converts dp to px and truncates, e.g. 10dp at density 2.75 gives 27.5, stored as 27.
     */
    private int dpToPx(final int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getContext().getResources().getDisplayMetrics());
    }

    /**
     * Returns null for a null drawable, a drawable without intrinsic size, or when allocation runs
     * out of memory; callers then keep no shader update. A BitmapDrawable's own bitmap is reused,
     * not copied.
     */
    private Bitmap drawableToBitmap(final Drawable drawable) {
        Bitmap result = null;
        if (drawable != null) {
            if (drawable instanceof BitmapDrawable) {
                result = ((BitmapDrawable) drawable).getBitmap();
            } else {
                try {
                    final Bitmap bitmap;
                    if (drawable instanceof ColorDrawable) {
                        // A single pixel is enough for a color: the CLAMP shader stretches its
                        // edge pixel over the whole bubble.
                        bitmap = Bitmap.createBitmap(1, 1, BITMAP_CONFIG);
                    } else {
                        // Drawables reporting an intrinsic width or height of -1 or 0 make
                        // createBitmap throw IllegalArgumentException, caught below.
                        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                                drawable.getIntrinsicHeight(), BITMAP_CONFIG);
                    }
                    final Canvas canvas = new Canvas(bitmap);
                    // Bounds are set to the bitmap size so the drawable fills the whole canvas
                    // when drawn.
                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    drawable.draw(canvas);
                    result = bitmap;
                } catch (final OutOfMemoryError | IllegalArgumentException e) {
                    // ignore
                }
            }
        }
        return result;
    }

    /**
     * Runs after each image change and each size change. It rebuilds the shader and paint from the
     * current bitmap and reapplies the stored color filter, so the filter survives a new image.
     * With a null bitmap the previous shader and paint are left in place.
     */
    private void initShader() {
        if (bitmap != null) {
            shader =
                    new BitmapShader(bitmap, Shader.TileMode.CLAMP,
                            Shader.TileMode.CLAMP);

            paint = new Paint();
            if (colorFilter != null) {
                paint.setColorFilter(colorFilter);
            }
            paint.setAntiAlias(true);
            paint.setShader(shader);

            // Cached for updateMatrix, which scales by these sizes.
            bitmapHeight = bitmap.getHeight();
            bitmapWidth = bitmap.getWidth();

            updateMatrix();
            invalidate();
        }
    }

    private void readAttributes(final AttributeSet attrs) {
        if (attrs != null) {
            final TypedArray typedArray =
                    getContext().obtainStyledAttributes(attrs, R.styleable.BubbleImageView);
            // getDimension resolves dp or sp units to px as a float; the cast truncates.
            bubbleAngle =
                    (int) typedArray.getDimension(R.styleable.BubbleImageView_bubble_angle, bubbleAngle);

            arrowHeight =
                    (int) typedArray
                            .getDimension(R.styleable.BubbleImageView_bubble_arrowHeight, arrowHeight);

            arrowOffset =
                    (int) typedArray
                            .getDimension(R.styleable.BubbleImageView_bubble_arrowOffset, arrowOffset);

            arrowTop = (int) typedArray.getDimension(R.styleable.BubbleImageView_bubble_arrowTop, arrowTop);

            arrowWidth =
                    (int) typedArray.getDimension(R.styleable.BubbleImageView_bubble_arrowWidth, bubbleAngle);

            arrowLocation =
                    typedArray.getInt(R.styleable.BubbleImageView_bubble_arrowLocation, arrowLocation);

            typedArray.recycle();
        }
    }

    /**
     * Center-crop: scales the image uniformly so it covers the whole view and centers the
     * overflow, comparing cross products instead of dividing. For a 200x100 bitmap in a 100x100
     * view, 200*100 > 100*100, so scale = 100/100 = 1 and dx = (100 - 200) * 0.5 = -50, trimming
     * 50px off each side. Before layout the view is 0x0 and scale comes out 0; onSizeChanged
     * brings this back with the real size. shader must already be set.
     */
    private void updateMatrix() {
        final float scale;

        //按短边缩放
        float dx = 0;
        float dy = 0;

        matrix = new Matrix();
        matrix.set(null);
        // Covers the whole view including padding, so the image is placed as if there were no
        // padding and the padded path in onDraw crops its edges.
        bounds = new Rect(0, 0, getRight() - getLeft(), getBottom() - getTop());

        if (bitmapWidth * bounds.height() > bounds.width() * bitmapHeight) {
            scale = (float) bounds.height() / bitmapHeight;
            dx = (bounds.width() - bitmapWidth * scale) * 0.5f;
        } else {
            scale = (float) bounds.width() / bitmapWidth;
            dy = (bounds.height() - bitmapHeight * scale) * 0.5f;
        }

        matrix.setScale(scale, scale);
        // Adding 0.5 before the int cast rounds positive offsets; negative ones truncate toward
        // zero, so -50 becomes (int) -49.5 = -49.
        matrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));

        shader.setLocalMatrix(matrix);
    }

    /**
     * Appends a clockwise outline with the arrow on the right. It runs along the top edge, then
     * the top-right corner, which is drawn left of the arrow column, then down to arrowTop. From
     * there it goes out to the tip at the right edge and back in at arrowTop + arrowHeight, then
     * through the bottom-right, bottom-left and top-left corners. arcTo without forceMoveTo joins
     * each arc to the previous point with a straight line.
     */
    public void drawArrowRight(RectF bounds, Path path) {

        path.moveTo(bubbleAngle, bounds.top);

        path.lineTo(bounds.width(), bounds.top);
        path.arcTo(new RectF(bounds.right - bubbleAngle * 2 - arrowWidth, bounds.top, bounds.right
                - arrowWidth, bounds.top
                + bubbleAngle * 2), 270, 90);

        path.lineTo(bounds.right - arrowWidth, arrowTop);
        path.lineTo(bounds.right, arrowTop - arrowOffset);
        path.lineTo(bounds.right - arrowWidth, arrowTop + arrowHeight);
        path.lineTo(bounds.right - arrowWidth, bounds.height() - bubbleAngle);


        path.arcTo(new RectF(bounds.right - bubbleAngle * 2 - arrowWidth, bounds.bottom
                - bubbleAngle * 2, bounds.right - arrowWidth, bounds.bottom), 0, 90);

        path.lineTo(bounds.left, bounds.bottom);

        path.arcTo(new RectF(bounds.left, bounds.bottom - bubbleAngle * 2, bubbleAngle * 2
                + bounds.left, bounds.bottom), 90, 90);

        path.lineTo(bounds.left, bounds.top);

        path.arcTo(new RectF(bounds.left, bounds.top, bubbleAngle * 2 + bounds.left, bubbleAngle * 2
                + bounds.top), 180, 90);

        path.close();
    }

    /**
     * Mirror of drawArrowRight: the left strip of width arrowWidth holds the arrow, and the body's
     * left corners are shifted right by arrowWidth. The arrow is traced bottom-up, from arrowTop +
     * arrowHeight to the tip at the left edge and back to arrowTop, which keeps the outline
     * clockwise.
     */
    public void drawArrowLeft(RectF bounds, Path path) {

        path.moveTo(bubbleAngle + arrowWidth, bounds.top);

        path.lineTo(bounds.width(), bounds.top);
        path.arcTo(new RectF(bounds.right - bubbleAngle * 2, bounds.top, bounds.right, bounds.top
                + bubbleAngle * 2), 270, 90);

        path.lineTo(bounds.right, bounds.top);

        path.arcTo(new RectF(bounds.right - bubbleAngle * 2, bounds.bottom
                - bubbleAngle * 2, bounds.right, bounds.bottom), 0, 90);

        path.lineTo(bounds.left + arrowWidth, bounds.bottom);

        path.arcTo(new RectF(bounds.left + arrowWidth, bounds.bottom - bubbleAngle * 2, bubbleAngle * 2
                + bounds.left
                + arrowWidth, bounds.bottom), 90, 90);

        path.lineTo(bounds.left + arrowWidth, arrowTop + arrowHeight);
        path.lineTo(bounds.left, arrowTop - arrowOffset);
        path.lineTo(bounds.left + arrowWidth, arrowTop);

        path.lineTo(bounds.left + arrowWidth, bounds.top);

        path.arcTo(new RectF(bounds.left + arrowWidth, bounds.top, bubbleAngle * 2 + bounds.left
                + arrowWidth, bubbleAngle * 2 + bounds.top), 180, 90);

        path.close();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Without a drawable, or when it gave no bitmap, nothing is drawn, not even the empty
        // bubble.
        if (getDrawable() != null && bitmap != null) {
            final RectF viewRect = new RectF(getPaddingLeft(),
                    getPaddingTop(),
                    getRight() - getLeft() - getPaddingRight(),
                    getBottom() - getTop() - getPaddingBottom());

            // Rebuilt on every draw from the current padding and arrow settings, so changes to
            // either show on the next invalidate.
            final Path path = new Path();

            //根据箭头方向生成路径
            if (arrowLocation == ARROW_LOCATION_LEFT) {
                drawArrowLeft(viewRect, path);
            } else {
                drawArrowRight(viewRect, path);
            }

            canvas.drawPath(path, paint);
        }
    }

    /**
     * Size changes rescale the image, because initShader reruns updateMatrix with the new view
     * size.
     */
    @Override
    protected void onSizeChanged(final int w,
                                 final int h,
                                 final int oldW,
                                 final int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        initShader();
    }

    @Override
    public void setColorFilter(final ColorFilter colorFilter) {
        // Kept for the next shader rebuild and applied to the current paint; the parent is not
        // called.
        this.colorFilter = colorFilter;
        if (paint != null) {
            paint.setColorFilter(colorFilter);
        }
        invalidate();
    }

    @Override
    public void setImageBitmap(final Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        // The given bitmap is used as is, without conversion.
        this.bitmap = bitmap;

        initShader();
    }

    @Override
    public void setImageDrawable(final Drawable drawable) {
        super.setImageDrawable(drawable);

        bitmap = drawableToBitmap(drawable);

        initShader();
    }

    @Override
    public void setImageResource(final int resId) {
        super.setImageResource(resId);

        // The parent has already loaded the resource, so the resulting drawable is read back from
        // getDrawable.
        bitmap = drawableToBitmap(getDrawable());

        initShader();
    }
}
