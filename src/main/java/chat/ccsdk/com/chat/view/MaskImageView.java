/*
 * Darkens its drawable while pressed and restores it on release.
 */
package chat.ccsdk.com.chat.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MaskImageView extends AppCompatImageView {
	
	
	public MaskImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageView getPic(){
		return this;
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		if(getDrawable()!= null){
			if (pressed) {
				// Alpha 0x4D gives roughly 30% black, and SRC_ATOP leaves transparent pixels
				// transparent. clearColorFilter below also removes any filter set on the drawable
				// elsewhere.
				getDrawable().setColorFilter(0x4D000000, PorterDuff.Mode.SRC_ATOP);
				invalidate();
			} else {
				getDrawable().clearColorFilter();
				invalidate();
			}
		}
	}

}
