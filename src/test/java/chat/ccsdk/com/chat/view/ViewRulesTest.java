/*
 * Draws BubbleImageView into bitmaps and samples pixel alpha to find where its arrow and rounded
 * corners fall, then checks that FitTextView shrinks its text to fit its width. The bubble helper
 * fills a 100x100 picture with solid red, so painted pixels trace the clipped shape.
 */
package chat.ccsdk.com.chat.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

import chat.ccsdk.com.chat.R;

@RunWith(RobolectricTestRunner.class)
public class ViewRulesTest {

    Context context = RuntimeEnvironment.getApplication();

    /** A red picture drawn in a 100x100 bubble. */
    Bitmap bubble(AttributeSetBuilder attrs) {
        // The attributes come from a Robolectric attribute set, as if inflated from XML.
        BubbleImageView view = new BubbleImageView(context, attrs.build());
        Bitmap red = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        view.setImageBitmap(red);
        // Laying out at 100x100 gives the view its bounds before drawing.
        view.layout(0, 0, 100, 100);
        Bitmap out = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(out));
        return out;
    }

    static boolean painted(Bitmap b, int x, int y) {
        // Alpha above half counts as inside the shape, so anti-aliased edge pixels may fall either
        // way.
        return Color.alpha(b.getPixel(x, y)) > 128;
    }

    @Test
    public void bubbleArrowSitsOnTheChosenSideBelowArrowTop() {
        // Right arrow with corner radius 4, top at y=20 and 10 px in width and height.
        Bitmap right = bubble(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.bubble_angle, "4px").addAttribute(R.attr.bubble_arrowTop, "20px")
                .addAttribute(R.attr.bubble_arrowWidth, "10px").addAttribute(R.attr.bubble_arrowHeight, "10px")
                .addAttribute(R.attr.bubble_arrowLocation, "right"));
        // (93,22) lies in the arrow just below its top, while the same strip at y=12 and y=50 is
        // empty.
        assertTrue(painted(right, 93, 22));
        assertTrue(!painted(right, 95, 12) && !painted(right, 95, 50));
        // The body reaches the left edge, while the rounded corners leave (0,0) and (89,99) empty.
        assertTrue(painted(right, 50, 50) && painted(right, 2, 50));
        assertTrue(!painted(right, 0, 0) && !painted(right, 89, 99));

        // No location is given, so the arrow sits on the left; with offset 5 it reaches (2,17),
        // above the y=20 arrowTop.
        Bitmap left = bubble(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.bubble_angle, "4px").addAttribute(R.attr.bubble_arrowTop, "20px")
                .addAttribute(R.attr.bubble_arrowWidth, "10px").addAttribute(R.attr.bubble_arrowHeight, "10px")
                .addAttribute(R.attr.bubble_arrowOffset, "5px"));
        assertTrue(painted(left, 2, 17));
        // Outside the arrow's rows the left strip is empty, and the body reaches x=97 on the
        // right.
        assertTrue(!painted(left, 5, 10) && !painted(left, 5, 50));
        assertTrue(painted(left, 97, 50));

        // without its own attribute the arrow is as wide as the corner radius
        Bitmap narrow = bubble(Robolectric.buildAttributeSet().addAttribute(R.attr.bubble_angle, "16px"));
        // With radius 16 and no width set, x=12 at y=80 lies in the empty arrow column and x=20 in
        // the body.
        assertTrue(!painted(narrow, 12, 80) && painted(narrow, 20, 80));
    }

    @Test
    public void bubbleTakesASizelessShapeAndALaterColorFilter() {
        // A GradientDrawable has no intrinsic size; this draw only has to succeed.
        BubbleImageView view = new BubbleImageView(context);
        view.setImageDrawable(new GradientDrawable());
        view.layout(0, 0, 100, 100);
        view.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));

        Bitmap red = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        view.setImageBitmap(red);
        // A filter set after the bitmap still applies, and SRC_IN turns the red pixels fully blue.
        view.setColorFilter(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN));
        Bitmap out = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(out));
        assertEquals(Color.BLUE, out.getPixel(50, 50));
    }

    @Test
    public void fitTextShrinksToTheWidthDownToThreePixels() {
        FitTextView fresh = new FitTextView(context);
        float original = fresh.getTextSize();
        fresh.setText("short");
        // Layout sets the width the text must fit; 1000 px holds "short", so the size stays at the
        // default.
        fresh.layout(0, 0, 1000, 50);
        assertEquals(original, fresh.getTextSize(), 0.01);

        String text = "a line far too long for sixty pixels";
        FitTextView fit = new FitTextView(context);
        fit.setText(text);
        // At 60 px wide the size drops until the measured text is no wider than 60.
        fit.layout(0, 0, 60, 50);
        assertTrue(fit.getTextSize() < original);
        assertTrue(fit.getPaint().measureText(text) <= 60);

        FitTextView tiny = new FitTextView(context);
        tiny.setText(text + text + text + text);
        tiny.layout(0, 0, 20, 50);
        // Four copies can't fit in 20 px, so the size stops at the 3 px floor.
        assertEquals(3, tiny.getTextSize(), 0.01);
    }
}
