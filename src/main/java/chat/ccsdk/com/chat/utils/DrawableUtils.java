package chat.ccsdk.com.chat.utils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public class DrawableUtils {

    /**
     * A solid rectangle of the given colour with corners of the given radius in pixels.
     */
    public static Drawable createRoundDrawable(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // The radius is in pixels, so convert dp first, for example with BaseDialog.dp2px.
        drawable.setCornerRadius(radius);
        return drawable;
    }
}
