/*
 * Image view built on SmartImageView that ignores the size its parent offers and measures itself
 * at a fixed 600 by 600 pixels.
 */
package uk.tellerex.com.allplaystreamer;

import android.content.Context;
import android.util.AttributeSet;

import com.loopj.android.image.SmartImageView;

public class AspectRatioImageView extends SmartImageView {

	public AspectRatioImageView(Context context) {
		super(context);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Set the view to a square
		if (getDrawable() != null) {
			//Assume all images are square :-)
			int desiredWidth = 600; //Forced width
			// Both branches set the same size, so the drawable's own proportions play no part in
			// the result.
			this.setMeasuredDimension(desiredWidth, desiredWidth);
		} else
			this.setMeasuredDimension(600, 600);
	}

}
