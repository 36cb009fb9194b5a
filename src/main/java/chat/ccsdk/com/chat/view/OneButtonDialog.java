/*
 * Builds a one-button alert whose texts come either from the caller or, with the offline
 * constructor, from the SDK session's tip configuration for the offline or timed-out-offline
 * notice. createView inflates the layout, applies the texts and the optional title-less layout,
 * and bindEvents then wires the button. A click runs the callback and dismisses. onStop removes
 * any pending offlineMessageUpdater runs from the handler.
 */
package chat.ccsdk.com.chat.view;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import chat.ccsdk.com.chat.R;
import chat.ccsdk.com.chat.base.BaseDialog;
import chat.ccsdk.com.chat.bean.ChatSessionInfo;
import chat.ccsdk.com.chat.bean.ChatTipInfo;
import chat.ccsdk.com.chat.bean.ConnectTipType;
import chat.ccsdk.com.chat.manager.ChatSdkManager;
import chat.ccsdk.com.chat.utils.ChatUtils;
import chat.ccsdk.com.chat.utils.DrawableUtils;

/**
 * One push button popup window
 */

public class OneButtonDialog extends BaseDialog<OneButtonDialog> {

    private TextView messageView;
    private TextView titleView;
    private Activity activity;
    private View dividerView;
    private String title;
    private String message;
    private String buttonText;
    private boolean hideTitle;
    private OkCallback callback;
    private TextView okButton;
    private ChatSessionInfo sessionInfo;
    private boolean offline;
    /**
     * Bound to the Looper of the thread that constructs the dialog.
     */
    private Handler handler = new Handler();

    public OneButtonDialog(AppCompatActivity context, String title, String message, String buttonText, OkCallback callback) {
        super(context);
        this.activity = context;
        this.title = title;
        this.message = message;
        this.buttonText = buttonText;
        this.callback = callback;
    }

    /**
     * Leaves buttonText null, so createView falls back to the default confirm string.
     */
    public OneButtonDialog(AppCompatActivity context, String title, String message, OkCallback callback) {
        super(context);
        this.activity = context;
        this.title = title;
        this.message = message;
        this.callback = callback;
    }

    /**
     * Sets no title, so the title row shows empty text unless hideTitle removes it.
     */
    public OneButtonDialog(AppCompatActivity context, String message, boolean hideTitle, OkCallback callback) {
        super(context);
        this.activity = context;
        this.message = message;
        this.hideTitle = hideTitle;
        this.callback = callback;
    }

    public OneButtonDialog(AppCompatActivity context, boolean offline, boolean hideTitle, OkCallback callback) {
        super(context);
        this.activity = context;
        this.hideTitle = hideTitle;
        this.callback = callback;
        this.offline = offline;
        // Message and button text come from the session config; a null anywhere in the
        // getTipConfig().getTip().getTipInfo() chain throws NullPointerException here. An empty
        // configured button text falls back to a built-in label.
        sessionInfo = ChatSdkManager.getInstance().getConfig();

        if (offline) {
            ChatTipInfo chatTipInfo = sessionInfo.getTipConfig().getTip(ConnectTipType.CT_Offline).getTipInfo();
            message = chatTipInfo.getMessage();
            buttonText = TextUtils.isEmpty(chatTipInfo.getButton().getText()) ? "马上离开" : chatTipInfo.getButton().getText();
        } else {
            ChatTipInfo chatTipInfo = sessionInfo.getTipConfig().getTip(ConnectTipType.CT_TimeOutOffline).getTipInfo();
            message = chatTipInfo.getMessage();
            buttonText = TextUtils.isEmpty(chatTipInfo.getButton().getText()) ? "返回" : chatTipInfo.getButton().getText();
        }
    }

    @Override
    public View createView() {
        setWidthScale(0.8f);
        View view = View.inflate(context, R.layout.dialog_public_one_button, null);
        messageView = view.findViewById(R.id.tv_dialog_message);
        titleView = view.findViewById(R.id.tv_dialog_title);
        okButton = view.findViewById(R.id.tv_dialog_ok);
        dividerView = view.findViewById(R.id.view_line);
        // A null title or message shows as empty text, and an empty button text uses the
        // create_one_button_confirm string.
        titleView.setText(title!= null ? title : "");
        messageView.setText(message!= null ? message : "");
        okButton.setText(TextUtils.isEmpty(buttonText) ? activity.getString(R.string.create_one_button_confirm) : buttonText);
        view.setBackgroundDrawable(DrawableUtils.createRoundDrawable(Color.parseColor("#ffffff"), dp2px(1f)));
        // In the title-less layout the title is removed and the message grows to 18sp. The divider
        // and message margins are given in dp and converted to px.
        if (hideTitle) {
            titleView.setVisibility(View.GONE);
            messageView.setTextSize(18f);
            ChatUtils.setMargins(dividerView, (int) ChatUtils.dipToPx(activity, 10f), (int) ChatUtils.dipToPx(activity, 18f),
                    (int) ChatUtils.dipToPx(activity, 10f), 0);
            ChatUtils.setMargins(messageView, (int)ChatUtils.dipToPx(activity, 23f), (int) ChatUtils.dipToPx(activity, 18f),
                    (int)ChatUtils.dipToPx(activity, 23f), 0);
        }
        return view;
    }


    /**
     * Relies on createView having set okButton; called before it, this throws
     * NullPointerException.
     */
    @Override
    public void bindEvents() {
        okButton.setOnClickListener(okClickListener);
    }

    /**
     * Re-reads the offline tip message each time it runs. sessionInfo is set only by the offline
     * constructor, and messageView only once createView has run.
     */
    Runnable offlineMessageUpdater = new Runnable() {
        @Override
        public void run() {
            messageView.setText(sessionInfo.getTipConfig().getTip(ConnectTipType.CT_Offline).getTipInfo().getMessage());
        }
    };

    public interface OkCallback {
        void onConfirm();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (handler != null) {
            handler.removeCallbacks(offlineMessageUpdater);
        }
    }

    /**
     * The callback runs before dismiss on each click of the single button.
     */
    private View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (callback != null) {
                callback.onConfirm();
            }
            dismiss();
        }
    };
}
