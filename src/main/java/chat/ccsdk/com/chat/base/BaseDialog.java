/*
 * onCreate drives the subclass hooks in a fixed order: the no-title feature is requested first,
 * createView supplies the content, bindEvents runs once the views are attached, and only then is
 * the window made transparent and sized.
 */
package chat.ccsdk.com.chat.base;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Dialog whose subclasses build their view in createView and wire it in bindEvents; the window is
 * untitled, transparent behind the view and setWidthScale of the screen wide.
 */
public abstract class BaseDialog<T extends BaseDialog<T>> extends Dialog {

    protected Context context;

    private float widthScale = 1f;

    public BaseDialog(Context context) {
        super(context);
        this.context = context;
    }

    public abstract View createView();

    public abstract void bindEvents();

    public void setWidthScale(float widthScale) {
        this.widthScale = widthScale;
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating; e.g. 3 dp at density 1.5 gives
     * 4.5 + 0.5 = 5 px.
     */
    public int dp2px(float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, as the platform refuses a feature
        // request once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(createView());
        bindEvents();
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = window.getAttributes();
        // Width is the screen width times widthScale; e.g. 1080 px at 0.8 gives 864 px. onCreate
        // runs once, so setWidthScale only counts if called before the dialog is first shown.
        params.width = (int) (context.getResources().getDisplayMetrics().widthPixels * widthScale);
        window.setAttributes(params);
    }
}
