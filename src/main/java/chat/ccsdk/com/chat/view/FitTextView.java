/*
 * Keeps text on a single line and shrinks it one pixel at a time until it fits the width inside
 * the padding, never going below minTextSize. Each fit restarts from the size captured at
 * construction, so shorter text can grow back. Fits run whenever the text or the width changes.
 */
package chat.ccsdk.com.chat.view;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;

/**
 * Text view that auto adjusts text size to fit within the view, down to a
 * minimum text size.
 */
public class FitTextView extends AppCompatTextView {

	private Paint paint;
	private float originalTextSize;
	/**
	 * Lower bound for the text size, in px.
	 */
	private float minTextSize = 3;

	public FitTextView(Context context) {
		this(context, null);
	}

	public FitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(getGravity());
		setLines(1);
		initPaint();
	}

	public static float pxToSp(Context context, float px) {
		return px/ context.getResources().getDisplayMetrics().scaledDensity;
	}

	private void initPaint() {
		paint = new TextPaint();
		paint.set(getPaint());
		originalTextSize = getTextSize();
	}

	private void fitText(String text, int viewWidth) {
		// Before the first layout the width is 0, so calls made while the view is still being
		// built, before initPaint has run, return here.
		if (viewWidth <= 0) {
			return;
		}
		int availableWidth = viewWidth - getPaddingLeft() - getPaddingRight();
		float trySize = originalTextSize;
		paint.setTextSize(trySize);
		// E.g. starting at 30px, a text measuring 120px in 100px of space tries 29, 28 and so on
		// until it fits. Reaching 3px stops the loop even if the text still overflows.
		while (paint.measureText(text) > availableWidth) {
			trySize--;
			if (trySize <= minTextSize) {
				trySize = minTextSize;
                break;
			}
			paint.setTextSize(trySize);
		}
		// setTextSize takes sp, so the px result is divided by scaledDensity: 30px at 3.0 becomes
		// 10sp, which renders at 30px again.
		setTextSize(pxToSp(getContext(), trySize));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w != oldw) {
			fitText(getText().toString(), w);
		}
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start,
			final int before, final int after) {
		fitText(text.toString(), getWidth());
		super.onTextChanged(text, start, before, after);
	}
}
