/*
 * Shows short, centered toasts with a custom layout. A single static toast is cancelled before the
 * next one appears, and every string and view comes from the context held by ChatSdkManager.
 */
package chat.ccsdk.com.chat.utils;

import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import chat.ccsdk.com.chat.R;
import chat.ccsdk.com.chat.manager.ChatSdkManager;

public class ToastUtil {

    private static Toast toast;

    public static void showToast(@StringRes int stringId) {
        // Resolves the resource through the SDK's context, so ChatSdkManager must already hold
        // one.
        showToast(ChatSdkManager.getInstance().getContext().getString(stringId));
    }

    public static void showToast(String text) {
        if (toast != null) {
            // Cancelling the previous toast means only the latest text shows, instead of toasts
            // queuing one after another.
            toast.cancel();
        }
            toast = Toast.makeText(ChatSdkManager.getInstance().getContext(), text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        // The default toast view is replaced by the inflated layout carrying the text.
        toast.setView(createToastView(text));
        toast.show();
    }

    @NonNull
    private static View createToastView(String text) {
        // Inflated with no parent, so attributes on the layout root that need a parent have
        // nothing to apply to.
        final View view = LayoutInflater.from(ChatSdkManager.getInstance().getContext()).inflate(R.layout.toast_layout, null);
        TextView tvContent = view.findViewById(R.id.tv_content);
        tvContent.setText(text);
        return view;
    }
}
