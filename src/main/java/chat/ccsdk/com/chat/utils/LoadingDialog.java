/*
 * Builds a full-screen loading dialog with a frame-animated spinner and keeps the most recently
 * built dialog in a static field. showLoading creates a new dialog on every call, sets its layout
 * and starts the animation, but does not show it, so the caller must call show(). setTitleText and
 * dismiss act on that static instance rather than on the object they are called on.
 */
package chat.ccsdk.com.chat.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import chat.ccsdk.com.chat.R;

public class LoadingDialog extends Dialog {

    private Context context = null;
    private static LoadingDialog instance = null;

    public LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    /**
     * A null context returns null. An exception thrown while building is ignored, and the partly
     * set-up dialog is still returned.
     */
    public static LoadingDialog showLoading(Context context) {
        if (context == null) {
            return null;
        }

        try {
            // The previous dialog is only dereferenced here; it is not dismissed.
            if (instance != null) {
                instance = null;
            }
            instance = new LoadingDialog(context, R.style.ActionSheetDialogStyle);

            instance.setContentView(R.layout.activity_car_order);
            ImageView imageView = instance.findViewById(R.id.img);
            imageView.setImageResource(R.drawable.progress_dialog_animation);
            // The cast needs progress_dialog_animation to be an animation-list drawable; otherwise
            // the exception is caught above.
            AnimationDrawable animation = (AnimationDrawable) imageView.getDrawable();
            animation.start();

        } catch (Exception e) {
        }

        return instance;
    }

    public LoadingDialog setMessage(String msg) {
        return instance;
    }

    /**
     * Updates the title of the static instance, whichever object this is called on. If the layout
     * has no title view, nothing is set.
     */
    public LoadingDialog setTitleText(String title) {
        final TextView titleText = instance.findViewById(R.id.title);
        this.context = instance.getContext();
        if (titleText != null)
            titleText.setText(title);
        return instance;
    }

    @Override
    public void dismiss() {

        // Nothing happens without a context. Exceptions thrown while dismissing are printed rather
        // than thrown.
        if (context != null) {
            try {
                super.dismiss();
                if (instance != null) {
                    if (instance.isShowing()) {
                        instance.dismiss();
                        super.dismiss();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        if (instance == null) {
            return;
        }
    }

}
