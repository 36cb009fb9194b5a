/*
 * Makes the grid measure tall enough for all its rows instead of the parent's offered height.
 */
package chat.ccsdk.com.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class ExpandGridView extends GridView {
	public ExpandGridView(Context context) {
		super(context);
	}
	public ExpandGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		// A MeasureSpec keeps its mode in the top two bits, so the size is shifted down by two to
		// fit.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
