/*
 * Shows a confirm/cancel dialog whose title, content and button texts are set after creation
 * through setTexts or setTextsFromRes. Callers pass either a ButtonListener for both buttons or a
 * ConfirmCallback for confirm only. A cancel click first runs the quit-alert button listener from
 * the SDK's tip configuration, then the caller's cancel hook. Every click ends with dismiss.
 */
package chat.ccsdk.com.chat.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import chat.ccsdk.com.chat.R;
import chat.ccsdk.com.chat.base.BaseDialog;
import chat.ccsdk.com.chat.bean.ConnectTipType;
import chat.ccsdk.com.chat.manager.ChatSdkManager;
import chat.ccsdk.com.chat.utils.DrawableUtils;

/**
 * @Description: pushed two buttons
 */

public class TwoButtonDialog extends BaseDialog<TwoButtonDialog> implements View.OnClickListener {

    private Activity activity;
    private ButtonListener buttonListener;
    private boolean hideTitle;
    private TextView cancelButton;
    private TextView confirmButton;
    private TextView contentView;
    private TextView titleView;
    private ConfirmCallback confirmCallback;

    /**
     * Leaves hideTitle false, so the title row stays visible.
     */
    public TwoButtonDialog(Activity context, ButtonListener buttonListener) {
        super(context);
        activity = context;
        this.buttonListener = buttonListener;
    }

    public TwoButtonDialog(Activity context, boolean hideTitle, ConfirmCallback confirmCallback) {
        super(context);
        activity = context;
        this.hideTitle = hideTitle;
        this.confirmCallback = confirmCallback;
    }

    /**
     * Throws Resources.NotFoundException for an unknown id.
     */
    private String getStringRes(int stringId) {
        return activity.getResources().getString(stringId);
    }

    @Override
    public View createView() {
        setWidthScale(0.7f);//调整窗口宽度,以适应不同的尺寸
        View view = View.inflate(context, R.layout.dialog_two_button_memo, null);
        view.setBackgroundDrawable(DrawableUtils.createRoundDrawable(Color.parseColor("#ffffff"), dp2px(10f)));//设置圆角的窗口
        cancelButton = view.findViewById(R.id.tv_cancel);
        confirmButton = view.findViewById(R.id.tv_confirm);
        titleView = view.findViewById(R.id.tv_dialog_tilte);
        contentView = view.findViewById(R.id.tv_memo_content);
        titleView.setVisibility(hideTitle ? View.GONE : View.VISIBLE);
        return view;
    }

    public interface ButtonListener {
        void onConfirm();
        void onCancel();
    }

    /**
     * Each id must name a string resource; all four are resolved before any view is updated.
     */
    public void setTextsFromRes(int title, int content, int confirm, int cancel) {
        setTexts(getStringRes(title), getStringRes(content), getStringRes(confirm),
                getStringRes(cancel));
    }

    public void makeBold(TextView textView) {
        if (textView != null) {
            textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }
    }

    public void setTextSafely(TextView tv, String text) {
        if (tv != null) {
            tv.setText(text);
        }
    }
    /**
     * The views are null until createView runs and setTextSafely skips null views, so texts set
     * earlier are not kept.
     */
    public void setTexts(String title, String content, String confirm, String cancel) {
        setTextSafely(titleView, title);
        setTextSafely(confirmButton, confirm);
        setTextSafely(contentView, content);
        setTextSafely(cancelButton, cancel);
    }

    @Override
    public void bindEvents() {
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * 高亮按钮
     * 1:取消
     * 2：确定
     */
    public void emphasizeButton(int buttonType) {
        // Any value other than 1, such as 2 or 0, bolds the confirm button.
        if (buttonType == 1) {
            makeBold(cancelButton);
        } else {
            makeBold(confirmButton);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_cancel) {
            // Any exception from the config lookup or from the listener itself is caught and
            // dismisses early; the caller's onCancel still runs afterwards.
            try {
                if (ChatSdkManager.getInstance().getConfig().getTipConfig().getTip(ConnectTipType.CT_AlertOnQuit).getTipInfo().getButton().getListener() != null) {
                    ChatSdkManager.getInstance().getConfig().getTipConfig().getTip(ConnectTipType.CT_AlertOnQuit).getTipInfo().getButton().getListener().onClick();
                }
            } catch (Exception e) {
                dismiss();
            }
            if (null != buttonListener) {
                buttonListener.onCancel();
            }
        }
        if (v.getId() == R.id.tv_confirm) {
            // Both hooks run when set, ConfirmCallback first.
            if (confirmCallback != null) {
                confirmCallback.onConfirm();
            }
            if (null != buttonListener) {
                buttonListener.onConfirm();
            }
        }
        dismiss();
    }

    public interface ConfirmCallback {
        void onConfirm();
    }
}
