/*
 * Linear layout manager whose smooth scrolls use a LinearSmoothScroller at a fixed pace of 150 ms
 * per inch, whatever the screen density.
 */
package chat.ccsdk.com.chat.view;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

public class SmoothScrollLayoutManager extends LinearLayoutManager {

    public SmoothScrollLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Returns milliseconds per pixel. At 480 dpi this is 150 / 480 = 0.3125 ms, so
                // 1,000 px take about 312 ms.
                return 150f/displayMetrics.densityDpi; 
            }
            
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // Lets the scroller ask the layout manager which way the target lies when that
                // item is not laid out yet.
                return SmoothScrollLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
