/*
 * Shrinks the text size so the text fits the view's width on one line, between 10 dip and the size
 * last set through setTextSize. Refitting runs when the text changes and when the width changes.
 * It binary-searches sizes, measuring with a copy of the view's paint. The result is applied
 * through the superclass setter so the preferred size survives.
 */
package app.aliyun.v3.lockscreen.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoScaleTextView extends TextView {
	protected boolean mAutoScale;
	private float mMinTextSize;
	private float mPreferredTextSize;
	private Paint mTextPaint;

	public AutoScaleTextView(Context context) {
		super(context);
		mAutoScale = true;
		init();
	}

	public AutoScaleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mAutoScale = true;
		init();
	}

	public AutoScaleTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mAutoScale = true;
		init();
	}
	
	private void init(){
		setMinTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				10, getResources().getDisplayMetrics()));
		mPreferredTextSize = getTextSize();
		setIncludeFontPadding(false);
	}

	public void setMinTextSize(float minTextSize) {
		mMinTextSize = minTextSize;
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		// Records the requested size as the upper bound for fitting; refitText bypasses this
		// override so a shrunk size never becomes the preference.
		mPreferredTextSize = getTextSize();
	}

	private void refitText(CharSequence text, int textWidth) {
		// A width of 0, as before layout, or empty text leaves the size as it is.
		if (textWidth > 0 && text != null && text.length() != 0) {
			int targetWidth = textWidth - getPaddingLeft() - getPaddingRight();
			final float threshold = 0.5f;

			if (mTextPaint == null) {
				mTextPaint = new Paint();
			}
			mTextPaint.set(this.getPaint());

			// Binary search between preferred and minimum size, narrowing local bounds so that
			// the next text is fitted from the preferred size again
			float hi = mPreferredTextSize;
			float lo = mMinTextSize;
			// With a 40 px preferred size and a 20 px minimum, the 20 px range halves six times to
			// 0.3125, so there are six measurements. lo ends as the largest tried size narrower
			// than the target, or the minimum if none fits.
			while (hi - lo > threshold) {
				float size = (hi + lo) / 2;
				mTextPaint.setTextSize(size);
				if (mTextPaint.measureText(text.toString()) >= targetWidth) {
					hi = size;
				} else {
					lo = size;
				}
			}

			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, lo);
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		if (mAutoScale){
			// getWidth() is 0 before layout, so the first real fit comes from onSizeChanged.
			refitText(text, this.getWidth());
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Only the width matters to the fit, so height-only changes skip it.
		if (mAutoScale && w != oldw) {
			refitText(this.getText(), w);
		}
	}

}
