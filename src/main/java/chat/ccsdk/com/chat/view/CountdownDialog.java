/*
 * Shows a dialog that the back key and outside touches cannot close, counting down to zero in
 * mm:ss text, then dismissing itself and reporting a timeout. Its button dismisses early and
 * reports a confirmation. createView builds the view, sets the starting text and starts a
 * one-second CountDownTimer. onStop cancels that timer, so a dialog closed by its button does not
 * later run onFinish.
 */
package chat.ccsdk.com.chat.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import chat.ccsdk.com.chat.R;
import chat.ccsdk.com.chat.base.BaseDialog;
import chat.ccsdk.com.chat.utils.DrawableUtils;

/**
 * @Description: Countdown window
 */
public class CountdownDialog extends BaseDialog<CountdownDialog> implements View.OnClickListener {

    private Activity activity;
    private long durationMillis;
    /**
     * String resource with one format argument, which receives the remaining time as mm:ss.
     */
    private int timeFormatResId;
    private String message;
    private ConfirmListener confirmListener;
    private TimeoutCallback timeoutListener;
    private TextView messageView;
    private TextView okButton;
    private CountDownTimer countDownTimer;
    private TextView titleView;

    public CountdownDialog(AppCompatActivity context, long durationMillis, int timeFormatResId, String message, ConfirmListener confirmListener, TimeoutCallback timeoutListener) {
        super(context);
        this.activity = context;
        this.durationMillis = durationMillis;
        this.timeFormatResId = timeFormatResId;
        this.message = message;
        this.confirmListener = confirmListener;
        this.timeoutListener = timeoutListener;
    }

    /**
     * 取消timer
     * @param countDownTimer
     */
    private void cancelTimer(CountDownTimer countDownTimer) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public View createView() {
        setWidthScale(0.85f);
        View view = View.inflate(context, R.layout.dialog_timedown_out, null);
        titleView = view.findViewById(R.id.tv_dialog_title);
        messageView = view.findViewById(R.id.tv_dialog_message);
        okButton = view.findViewById(R.id.tv_dialog_ok);
        view.setBackgroundDrawable(DrawableUtils.createRoundDrawable(Color.parseColor("#ffffff"), dp2px(1f)));
        okButton.setOnClickListener(this);
        setCancelable(false);//返回键屏蔽
        setCanceledOnTouchOutside(false);//点击外部屏蔽
        startCountdown(durationMillis);
        // Minutes are counted past an hour, e.g. 3,900,000 ms shows 65:00.
        setTexts(activity.getString(timeFormatResId, String.format("%02d:%02d", durationMillis / 60000, durationMillis / 1000 % 60)), message);
        return view;
    }

    public interface ConfirmListener {
        void onConfirm();
    }

    public interface TimeoutCallback {
        void onTimeout();
    }

    /**
     * Skips the update while the view is not created yet, so texts passed before createView are
     * not kept.
     */
    public void setTextSafely(TextView tv, String text) {
        if (tv != null) {
            tv.setText(text);
        }
    }

    public void setTexts(String message, String confirm) {
        setTextSafely(messageView, message);
        setTextSafely(okButton, confirm);
    }

    @Override
    public void bindEvents() {
    }

    /**
     * Cancels any running timer first, so calling again restarts the count from millisInFuture.
     */
    public void startCountdown(long millisInFuture) {
        cancelTimer(countDownTimer);
        countDownTimer = new CountDownTimer(millisInFuture, 1000) {

            @Override
            public void onFinish() {
                cancelTimer(countDownTimer);
                // dismiss is requested before the timeout listener runs.
                dismiss();
                if (timeoutListener != null) {
                    timeoutListener.onTimeout();
                }
            }

            @SuppressLint("StringFormatMatches")
            @Override
            public void onTick(long millisUntilFinished) {
                long secondCount = millisUntilFinished / 1000;
                // A tick with under one second left gives 0 and is skipped, leaving the previous
                // text; 59,400 ms left shows 00:59.
                if(secondCount != 0) {
                    messageView.setText(activity.getString(timeFormatResId,
                                    String.format("%02d:%02d", millisUntilFinished / 60000, secondCount % 60)));
                }
            }
        };
        countDownTimer.start();
    }

    @Override
    public void onClick(View v) {
        // Every click dismisses; only the OK button also notifies confirmListener.
        if (v.getId() == R.id.tv_dialog_ok) {
            if (confirmListener != null) {
                confirmListener.onConfirm();
            }
        }
        dismiss();
    }

    @Override
    protected void onStop() {
        // Stopping the dialog, as dismiss does, cancels the timer so onFinish cannot fire on a
        // closed dialog.
        cancelTimer(countDownTimer);
        super.onStop();
    }
}
