package chat.ccsdk.com.chat.view.swipeback;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The layout a swipe-back page is held in (YsServiceActivity only keeps a field of this type).
 */
public class SwipeBackLayout extends FrameLayout {

    /**
     * The only constructor is the two-argument one used when inflating from XML.
     */
    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
