/*
 * The Builder collects a context and a message; build wraps a platform AlertDialog with one
 * positive button. setOnConfirmListener may be called after build, as the button reads the
 * listener field only when clicked. The dialog cannot be cancelled with back or an outside touch,
 * so the button, which the AlertDialog dismisses after the click, is the way to close it.
 */
package chat.ccsdk.com.chat.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import chat.ccsdk.com.chat.R;

/**
 * A message with one confirm button.
 */
public class ConfirmDialog {
    private AlertDialog dialog;
    private OnConfirmListener onConfirmListener;

    private ConfirmDialog(Builder builder) {
        dialog = new AlertDialog.Builder(builder.context)
                .setMessage(builder.message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // With no listener set, the button just closes the dialog.
                        if (onConfirmListener != null) {
                            onConfirmListener.onConfirm();
                        }
                    }
                })
                .create();
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        onConfirmListener = listener;
    }

    public void show() {
        dialog.show();
    }

    public void dismissDialog() {
        // Guarded with isShowing so it can be called whether or not the dialog is up.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public interface OnConfirmListener {
        void onConfirm();
    }

    public static class Builder {
        private Context context;
        private String message;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public ConfirmDialog build() {
            return new ConfirmDialog(this);
        }
    }
}
