/*
 * Forwards a click to onSingleClick unless the same view id was accepted less than 1000 ms
 * earlier; a click on a different id always passes.
 */
package chat.ccsdk.com.chat.utils;

import android.view.View;

import java.util.Calendar;

public abstract class ThrottledClickListener implements View.OnClickListener {

    private static final int MIN_CLICK_INTERVAL = 1000;

    /**
     * Starts at -1, the same value View.NO_ID has. A first click on a view without an id is
     * therefore treated as a repeat and passes only because lastClickTime starts at 0.
     */
    private int lastViewId = -1;
    private long lastClickTime = 0;

    @Override
    public void onClick(View view) {
        long now = Calendar.getInstance().getTimeInMillis();
        int viewId = view.getId();
        // Switching views resets the timer, so rapid clicks on A, then B, then A all fire.
        if (lastViewId != viewId){
            lastViewId = viewId;
            lastClickTime = now;
            onSingleClick(view);
        }
        else if (now - lastClickTime > MIN_CLICK_INTERVAL) {
            lastClickTime = now;
            onSingleClick(view);
        }
    }

    /**
     * 防止快速点击事件
     * 有效时间间隔 {@link #MIN_CLICK_INTERVAL}，单位：毫秒
     */
    public abstract void onSingleClick(View view);

}
